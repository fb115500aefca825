package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.db.entities.JualOrderHeadEntity

/**
 * SQLite treats LIMIT -1 as no limit. An empty q gives '%%', which matches every order, and % or _
 * inside q act as wildcards. A null status matches any status.
 */
class JualOrderHeadDao(private val db: KeikoDatabase) {
    /** Orders (not deleted) dated in the period whose number or customer contains [q]; [status] null = all, [n] 0 = no limit. */
    suspend fun selectFiltered(q: String, dari: String, sampai: String, status: String?, n: Int): List<JualOrderHeadEntity> =
        db.daftar<JualOrderHeadEntity>(
            "SELECT * FROM t_jual_order_head WHERE is_deleted = 0 AND tanggal >= ? AND tanggal <= ? " +
                "AND (no_order LIKE ? OR IFNULL(nama_customer, '') LIKE ?) AND (? IS NULL OR status = ?) " +
                "ORDER BY tanggal, no_order LIMIT ?",
            batasDari(dari), batasSampai(sampai), "%$q%", "%$q%", status, status, if (n > 0) n else -1,
        )
}
