package snr.keikopos.models

/** A further selling price of an item: per unit/quantity tier, with its own barcode. */
data class BarangMultiPriceModel(
    val kodeBarang: String,
    val barcode: String? = null,
    val satuan: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
)
