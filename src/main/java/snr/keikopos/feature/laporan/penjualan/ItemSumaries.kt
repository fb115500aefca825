package snr.keikopos.feature.laporan.penjualan

/**
 * marginPersen is 0 when subTotal is zero or negative. Example: subTotal 100, disc 10, hpp 60
 * gives margin 30, i.e. 30%.
 */
data class ItemSumaries(
    val kode: String,
    val nama: String,
    val satuan: String,
    val qty: Double,
    val subTotal: Double,   // bersih
    val disc: Double,
    val hpp: Double,
) {
    /** Margin = SubTotal − Disc − HPP. */
    val margin: Double get() = subTotal - disc - hpp
    /** MARGIN% = margin ÷ Sub Total × 100. */
    val marginPersen: Double get() = if (subTotal > 0) margin / subTotal * 100.0 else 0.0
}
