package snr.keikopos.db.entities

/** Stock of one batch of an item at a location (t_barang_batch). */
data class BarangBatchEntity(
    val kodeBarang: String,
    val noBatch: String,
    val lokasi: String = "",
    val tglExpired: String? = null,
    val stok: Double = 0.0,
)
