package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.db.entities.ReturDetailEntity

/** Return lines of one side: [tabel] is "retur_jual" or "retur_beli". */
class ReturDao(private val db: KeikoDatabase, tabel: String) {
    /**
     * tabel is put straight into the table names, so it must be "retur_jual" or "retur_beli". A
     * line's own date wins over its note's date, and is_deleted is 1 if either the line or the
     * note is deleted. ORDER BY 2 sorts by that effective date. BETWEEN includes both bounds.
     */
    private val pilih = "SELECT d.no_trx, COALESCE(d.tanggal, h.tanggal) AS tanggal, d.kode_barang, d.unit_id, d.varian_id, d.qty, " +
        "MAX(d.is_deleted, h.is_deleted) AS is_deleted FROM t_${tabel}_detail d JOIN t_${tabel}_head h ON h.no_trx = d.no_trx"

    /** Lines (not deleted) of the notes dated in the period. */
    suspend fun selectDetailsByTanggalRange(dari: String, sampai: String): List<ReturDetailEntity> =
        db.daftar<ReturDetailEntity>(
            "$pilih WHERE d.is_deleted = 0 AND h.is_deleted = 0 AND COALESCE(d.tanggal, h.tanggal) BETWEEN ? AND ? ORDER BY 2, d.no_trx, d.idx",
            batasDari(dari), batasSampai(sampai),
        )

    /** Lines (not deleted) of one item in the period, at [lokasi] when given. */
    suspend fun selectDetailsByBarangAndPeriode(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ReturDetailEntity> =
        db.daftar<ReturDetailEntity>(
            "$pilih WHERE d.is_deleted = 0 AND h.is_deleted = 0 AND d.kode_barang = ? AND COALESCE(d.tanggal, h.tanggal) BETWEEN ? AND ? " +
                "AND (? IS NULL OR d.lokasi = ?) ORDER BY 2, d.no_trx, d.idx",
            kodeBarang, batasDari(dari), batasSampai(sampai), lokasi, lokasi,
        )

    /** Every line, deleted ones included (is_deleted = 1 when the line or its note is deleted). */
    suspend fun selectAllDetails(): List<ReturDetailEntity> =
        db.daftar<ReturDetailEntity>("$pilih ORDER BY 2, d.no_trx, d.idx")
}
