package snr.keikopos.shared.laporan

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.StockOpnameModel

/** Quantities per item code of the stock movements besides purchases, sales and production. */
data class AgregatMutasiStok(
    val returJual: Map<String, Double>,
    val returBeli: Map<String, Double>,
    val transferMasuk: Map<String, Double>,
    val transferKeluar: Map<String, Double>,
    val opname: Map<String, Double>,
    val pecahMasuk: Map<String, Double>,
    val pecahKeluar: Map<String, Double>,
)

/** One stock movement of an item (view v_gerak_stok); tipe is BELI, JUAL, RETUR JUAL, TRANSFER MASUK, OPNAME, … */
data class GerakStok(
    val tanggal: String,
    val noTrx: String,
    val tipe: String,
    val lawan: String? = null,
    val masuk: Double = 0.0,
    val keluar: Double = 0.0,
)

/** Stock movement data for the reports (returns, transfers, counts, splits), read from the local database. */
class SumberDataMutasiStok {
    /**
     * A getter, so the instance is looked up on every query.
     */
    private val db get() = KeikoDatabase.getInstance()

    /** Movement totals per item in the period; [lokasi] null = all locations. Opname is the net difference. */
    suspend fun agregatPerBarang(dari: String, sampai: String, lokasi: String?): AgregatMutasiStok {
        // One row per (code, type): a null code becomes "", and the value is SUM(masuk) −
        // SUM(keluar). Binding lokasi twice lets a null lokasi switch the location filter off.
        val baris = db.query(
            "SELECT kode, tipe, SUM(masuk), SUM(keluar) FROM v_gerak_stok WHERE tanggal BETWEEN ? AND ? " +
                "AND (? IS NULL OR lokasi = ?) GROUP BY kode, tipe",
            batasDari(dari), batasSampai(sampai), lokasi, lokasi,
        ) { rs -> Triple(rs.getString(1) ?: "", rs.getString(2), rs.getDouble(3) - rs.getDouble(4)) }
        // Keeps one movement type keyed by item code. A tanda of −1 flips outgoing types to
        // positive, e.g. RETUR BELI with keluar 5 gives −5, stored as 5. An item without that type
        // is absent from the map, not 0.
        fun peta(tipe: String, tanda: Double = 1.0) = baris.filter { it.second == tipe }.associate { it.first to it.third * tanda }
        // OPNAME and the incoming types keep their sign, so an opname is positive when the count
        // raised stock and negative when it lowered it.
        return AgregatMutasiStok(
            returJual = peta("RETUR JUAL"), returBeli = peta("RETUR BELI", -1.0),
            transferMasuk = peta("TRANSFER MASUK"), transferKeluar = peta("TRANSFER KELUAR", -1.0),
            opname = peta("OPNAME"), pecahMasuk = peta("PECAH MASUK"), pecahKeluar = peta("PECAH KELUAR", -1.0),
        )
    }

    /**
     * Live stock counts in the period. BETWEEN includes both bounds, like the >= / <= pair used
     * elsewhere.
     */
    suspend fun opnamePeriode(dari: String, sampai: String): List<StockOpnameModel> =
        db.daftar<StockOpnameModel>(
            "SELECT * FROM t_stock_opname WHERE is_deleted = 0 AND tanggal BETWEEN ? AND ? ORDER BY tanggal, no_trx",
            batasDari(dari), batasSampai(sampai),
        )

    /** Sales return notes dated in the period. */
    suspend fun returJualPeriode(dari: String, sampai: String): List<ReturJualHeadModel> =
        db.daftar<ReturJualHeadModel>(
            "SELECT * FROM t_retur_jual_head WHERE is_deleted = 0 AND tanggal BETWEEN ? AND ? ORDER BY tanggal, no_trx",
            batasDari(dari), batasSampai(sampai),
        )

    /** Movements of one item from [dari] on (to today), oldest first; [lokasi] null = all locations. */
    suspend fun gerakBarang(kode: String, dari: String, lokasi: String?): List<GerakStok> =
        db.daftar<GerakStok>(
            "SELECT tanggal, no_trx, tipe, lawan, masuk, keluar FROM v_gerak_stok WHERE kode = ? AND tanggal >= ? " +
                "AND (? IS NULL OR lokasi = ?) ORDER BY tanggal, no_trx",
            kode, batasDari(dari), lokasi, lokasi,
        )
}
