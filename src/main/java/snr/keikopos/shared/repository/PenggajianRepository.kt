package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.GajiDetailEntity
import snr.keikopos.db.entities.GajiHeadEntity

/** Payroll runs (t_gaji_head) and their rows (t_gaji_detail). */
class PenggajianRepository {
    /**
     * A getter, so each use calls getInstance again instead of holding one instance.
     */
    private val db get() = KeikoDatabase.getInstance()

    /** Every payroll run, by period. */
    suspend fun gajiList(): List<GajiHeadEntity> = db.daftar<GajiHeadEntity>("$HEAD ORDER BY h.periode, h.no_trx")

    /** Rows of one run, deleted ones included. */
    suspend fun gajiDetail(noTrx: String): List<GajiDetailEntity> =
        db.daftar<GajiDetailEntity>("SELECT * FROM t_gaji_detail WHERE no_trx = ? ORDER BY rowid", noTrx)

    /** The run of month [periode] "yyyy-MM", or null. */
    suspend fun gajiByPeriode(periode: String): GajiHeadEntity? =
        db.daftar<GajiHeadEntity>("$HEAD WHERE h.periode = ? ORDER BY h.no_trx LIMIT 1", periode).firstOrNull()

    private companion object {
        // total_pph counts only rows not flagged deleted; a run with no such rows gets NULL from
        // SUM. Callers append WHERE and ORDER BY, so this text must end with the h alias.
        const val HEAD = "SELECT h.no_trx, h.periode, " +
            "(SELECT SUM(d.pph21) FROM t_gaji_detail d WHERE d.no_trx = h.no_trx AND d.is_deleted = 0) AS total_pph FROM t_gaji_head h"
    }
}
