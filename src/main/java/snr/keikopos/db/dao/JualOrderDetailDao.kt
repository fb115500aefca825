/*
 * Reads the sales-order lines whose order head is dated within a period. A bare date widens to the
 * whole day.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.db.entities.JualOrderDetailEntity

class JualOrderDetailDao(private val db: KeikoDatabase) {
    /** Lines of the orders dated in the period. */
    suspend fun selectDetailsByPeriod(dari: String, sampai: String): List<JualOrderDetailEntity> =
        db.daftar<JualOrderDetailEntity>(
            "SELECT d.* FROM t_jual_order_detail d JOIN t_jual_order_head h ON h.no_order = d.no_order " +
                "WHERE h.tanggal >= ? AND h.tanggal <= ? ORDER BY d.no_order, d.rowid",
            batasDari(dari), batasSampai(sampai),
        )
}
