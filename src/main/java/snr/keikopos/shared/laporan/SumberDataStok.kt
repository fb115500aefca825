/*
 * Runs read-only queries for reports over the item, stock, batch, multi-price, pharmacy and unit
 * tables. The unit queries all start from the unitAktif prefix, so units flagged deleted never
 * appear in them. The other tables are read whole. The single-row lookups return the first
 * matching row, or null when none matches.
 */
package snr.keikopos.shared.laporan

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangBatchEntity
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/** Stock-side data for the reports, read from the local database. */
class SumberDataStok {
    /**
     * This is a getter, so each query uses whatever instance KeikoDatabase.getInstance() returns
     * at that moment.
     */
    private val db get() = KeikoDatabase.getInstance()

    suspend fun varianSemua(): List<BarangVarianEntity> =
        db.daftar<BarangVarianEntity>("SELECT * FROM t_barang_varian ORDER BY kode_barang, rowid")

    /** Items with their stock: one row per item and location (an item without stock rows once, lokasi null). */
    suspend fun vBarangSemua(): List<v_BarangModel> =
        db.daftar<v_BarangModel>("SELECT * FROM v_barang ORDER BY kode, lokasi")

    /**
     * Within one item, batches come earliest expiry first, because tgl_expired is sorted
     * ascending.
     */
    suspend fun batchSemua(): List<BarangBatchEntity> =
        db.daftar<BarangBatchEntity>("SELECT * FROM t_barang_batch ORDER BY kode_barang, tgl_expired")

    suspend fun stockSemua(): List<StockEntity> =
        db.daftar<StockEntity>("SELECT * FROM t_stock ORDER BY kode, lokasi")

    suspend fun barangByKode(kode: String): BarangEntity? =
        db.daftar<BarangEntity>("SELECT * FROM t_barang WHERE kode = ?", kode).firstOrNull()

    suspend fun multiPriceSemua(): List<BarangMultiPriceModel> =
        db.daftar<BarangMultiPriceModel>("SELECT * FROM t_barang_multi_price ORDER BY kode_barang, qty")

    suspend fun farmasiSemua(): List<BarangFarmasiEntity> =
        db.daftar<BarangFarmasiEntity>("SELECT * FROM t_barang_farmasi ORDER BY kode_barang")

    /**
     * This must stay a bare WHERE clause with no ORDER BY. The unit methods append "AND ..."
     * conditions and their own ORDER BY after it.
     */
    private val unitAktif = "SELECT * FROM t_barang_unit WHERE is_deleted = 0"

    suspend fun unitSemua(): List<BarangUnitEntity> =
        db.daftar<BarangUnitEntity>("$unitAktif ORDER BY kode_barang, created, id")

    /**
     * Units are ordered by created, with id breaking ties. An item with no active units gives an
     * empty list.
     */
    suspend fun unitBarang(kodeBarang: String): List<BarangUnitEntity> =
        db.daftar<BarangUnitEntity>("$unitAktif AND kode_barang = ? ORDER BY created, id", kodeBarang)

    suspend fun unitBarangLokasi(kodeBarang: String, lokasi: String): List<BarangUnitEntity> =
        db.daftar<BarangUnitEntity>("$unitAktif AND kode_barang = ? AND lokasi = ? ORDER BY created, id", kodeBarang, lokasi)

    suspend fun unitStatus(status: String): List<BarangUnitEntity> =
        db.daftar<BarangUnitEntity>("$unitAktif AND status = ? ORDER BY kode_barang, created, id", status)

    /**
     * There is no ORDER BY, so if several active units share a barcode, the one returned is
     * whichever row SQLite yields first.
     */
    suspend fun unitBarcode(barcode: String): BarangUnitEntity? =
        db.daftar<BarangUnitEntity>("$unitAktif AND barcode = ?", barcode).firstOrNull()
}
