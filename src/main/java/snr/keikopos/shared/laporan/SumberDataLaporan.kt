package snr.keikopos.shared.laporan

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.db.entities.BayarPiutangEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.HutangExpedisiEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.KasKeluarEntity
import snr.keikopos.db.entities.KasMasukEntity

/** Sales/purchase data for the reports, read from the local database. Bounds: "yyyy-MM-dd" or with a time. */
class SumberDataLaporan {
    /**
     * A getter, so every query calls KeikoDatabase.getInstance() afresh; this class holds no
     * database handle between calls.
     */
    private val db get() = KeikoDatabase.getInstance()

    /** Sales notes dated up to [sampai], from [dari] when given. */
    suspend fun jualHeads(dari: String?, sampai: String): List<JualHeadEntity> =
        db.daftar<JualHeadEntity>(
            "SELECT * FROM t_jual_head WHERE is_deleted = 0 AND tanggal >= ? AND tanggal <= ? ORDER BY tanggal, no_trx",
            dari?.let { batasDari(it) } ?: "", batasSampai(sampai),
        )

    /**
     * Every live sales note with no date bound at all, in the same tanggal-then-no_trx order as
     * jualHeads.
     */
    suspend fun jualSemuaHeads(): List<JualHeadEntity> =
        db.daftar<JualHeadEntity>("SELECT * FROM t_jual_head WHERE is_deleted = 0 ORDER BY tanggal, no_trx")

    /** Lines of the sales notes dated in the period. */
    suspend fun jualDetailsRentang(dari: String, sampai: String): List<JualDetailEntity> =
        db.daftar<JualDetailEntity>(
            "SELECT d.* FROM t_jual_detail d JOIN t_jual_head h ON h.no_trx = d.no_trx " +
                "WHERE d.is_deleted = 0 AND h.is_deleted = 0 AND h.tanggal >= ? AND h.tanggal <= ? ORDER BY h.tanggal, d.no_trx, d.idx",
            batasDari(dari), batasSampai(sampai),
        )

    /** Lines of the given notes, keyed by note number. */
    suspend fun jualDetailsPerNota(noTrx: List<String>): Map<String, List<JualDetailEntity>> =
        noTrx.distinct().chunked(500).flatMap { bagian ->
            db.daftar<JualDetailEntity>(
                "SELECT * FROM t_jual_detail WHERE is_deleted = 0 AND no_trx IN (${bagian.joinToString { "?" }}) ORDER BY no_trx, idx",
                *bagian.toTypedArray(),
            )
        }.groupBy { it.noTrx }

    /** Lines of the purchase notes dated in the period. */
    suspend fun beliDetailsRentang(dari: String, sampai: String): List<BeliDetailEntity> =
        db.daftar<BeliDetailEntity>(
            "SELECT d.* FROM t_beli_detail d JOIN t_beli_head h ON h.no_trx = d.no_trx " +
                "WHERE d.is_deleted = 0 AND h.is_deleted = 0 AND h.tanggal >= ? AND h.tanggal <= ? ORDER BY h.tanggal, d.no_trx, d.idx",
            batasDari(dari), batasSampai(sampai),
        )

    /** Receivable payments dated up to [sampai], from [dari] when given. */
    suspend fun daftarPiutang(dari: String?, sampai: String): List<BayarPiutangEntity> =
        db.daftar<BayarPiutangEntity>(
            "SELECT * FROM t_bayar_piutang WHERE is_deleted = 0 AND tanggal >= ? AND tanggal <= ? ORDER BY tanggal, no_trx",
            dari?.let { batasDari(it) } ?: "", batasSampai(sampai),
        )

    /** Item code → date of its last sale. */
    suspend fun terakhirJualPerKode(): Map<String, String> =
        db.query(
            "SELECT d.kode_barang, MAX(h.tanggal) FROM t_jual_detail d JOIN t_jual_head h ON h.no_trx = d.no_trx " +
                "WHERE d.is_deleted = 0 AND h.is_deleted = 0 AND d.kode_barang IS NOT NULL GROUP BY d.kode_barang",
        ) { it.getString(1) to (it.getString(2) ?: "") }.toMap()

    /** Purchase notes dated in the period. */
    suspend fun beliHeads(dari: String, sampai: String): List<BeliHeadEntity> =
        db.daftar<BeliHeadEntity>(
            "SELECT * FROM t_beli_head WHERE is_deleted = 0 AND tanggal >= ? AND tanggal <= ? ORDER BY tanggal, no_trx",
            batasDari(dari), batasSampai(sampai),
        )

    /**
     * Every live purchase note with no date bound, ordered like beliHeads: tanggal, then no_trx.
     */
    suspend fun beliSemuaHeads(): List<BeliHeadEntity> =
        db.daftar<BeliHeadEntity>("SELECT * FROM t_beli_head WHERE is_deleted = 0 ORDER BY tanggal, no_trx")

    // The trailing "tanggal" column (the note's date when the line has none) overrides d.tanggal in the mapping.
    private val jualDetailBertanggal = "SELECT d.*, COALESCE(d.tanggal, h.tanggal) AS tanggal FROM t_jual_detail d JOIN t_jual_head h ON h.no_trx = d.no_trx"

    /** Every sales line, deleted ones included (callers check isDeleted). */
    suspend fun jualSemuaDetails(): List<JualDetailEntity> =
        db.daftar<JualDetailEntity>("$jualDetailBertanggal WHERE h.is_deleted = 0 ORDER BY h.tanggal, d.no_trx, d.idx")

    /** Lines of one item on the sales notes dated in the period. */
    suspend fun jualDetailsBarang(kodeBarang: String, dari: String, sampai: String): List<JualDetailEntity> =
        db.daftar<JualDetailEntity>(
            "$jualDetailBertanggal WHERE d.is_deleted = 0 AND h.is_deleted = 0 AND d.kode_barang = ? AND h.tanggal >= ? AND h.tanggal <= ? " +
                "ORDER BY h.tanggal, d.no_trx, d.idx",
            kodeBarang, batasDari(dari), batasSampai(sampai),
        )

    /** Cash-in notes dated in the period. */
    suspend fun kasMasuk(dari: String, sampai: String): List<KasMasukEntity> =
        db.daftar<KasMasukEntity>(
            "SELECT * FROM t_kas_masuk WHERE is_deleted = 0 AND tanggal >= ? AND tanggal <= ? ORDER BY tanggal, no_trx",
            batasDari(dari), batasSampai(sampai),
        )

    /** Cash-out notes dated in the period. */
    suspend fun kasKeluar(dari: String, sampai: String): List<KasKeluarEntity> =
        db.daftar<KasKeluarEntity>(
            "SELECT * FROM t_kas_keluar WHERE is_deleted = 0 AND tanggal >= ? AND tanggal <= ? ORDER BY tanggal, no_trx",
            batasDari(dari), batasSampai(sampai),
        )

    /** Payments of expedition debts dated in the period. */
    suspend fun bayarExpedisiPeriode(dari: String, sampai: String): List<HutangExpedisiEntity> =
        db.daftar<HutangExpedisiEntity>(
            "SELECT * FROM t_hutang_expedisi WHERE is_deleted = 0 AND tanggal >= ? AND tanggal <= ? ORDER BY tanggal, no_trx",
            batasDari(dari), batasSampai(sampai),
        )
}
