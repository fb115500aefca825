package snr.keikopos.db.entities

/** Stock of an item at a location with its movement totals (t_stock). */
data class StockEntity(
    val kode: String,
    val lokasi: String? = null,
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val awal: Double? = null,
    val beli: Double? = null,
    val jual: Double? = null,
    val used: Double? = null,
    val returBeli: Double? = null,
    val returJual: Double? = null,
    val transferIn: Double? = null,
    val transferOut: Double? = null,
    val opname: Double? = null,
    val pecahMasuk: Double? = null,
    val pecahKeluar: Double? = null,
    val produksi: Double? = null,
    val stok: Double? = null,
    val isDeleted: Int = 0,
)
