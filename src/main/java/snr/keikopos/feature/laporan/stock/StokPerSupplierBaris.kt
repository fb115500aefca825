package snr.keikopos.feature.laporan.stock

/** Data laporan stok per supplier. */
data class StokPerSupplierBaris(
    val kode: String, val nama: String, val satuan: String, val supplier: String,
    val hpp: Double, val harga: Double, val stok: Double, val terjual: Double,
    val order: Double, val nilaiOrder: Double,
)
