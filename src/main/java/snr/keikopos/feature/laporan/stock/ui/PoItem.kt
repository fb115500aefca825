package snr.keikopos.feature.laporan.stock.ui

/**
 * Baris barang di Purchase Order.
 */
data class PoItem(
    val kode: String,
    val nama: String,
    val satuan: String,
    val qty: Double,
    val harga: Double,
) {
    /**
     * Computed on every read, so it always follows the current qty and harga.
     */
    val subTotal: Double get() = qty * harga
}
