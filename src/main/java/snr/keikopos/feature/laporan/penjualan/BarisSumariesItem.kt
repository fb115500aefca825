/*
 * Holds one summary row for an item, with its type, unit, location and money totals; the gross
 * figure is computed on each read.
 */
package snr.keikopos.feature.laporan.penjualan

/**
 * Nothing is validated here, so zero or negative amounts pass through to the derived value
 * unchanged.
 */
data class BarisSumariesItem(
    val jenisKode: String,
    val jenisNama: String,
    val kode: String,
    val nama: String,
    val satuan: String,
    val lokasi: String,
    val subTotal: Double,
    val disc: Double,
    val hpp: Double,
    val qty: Double,
) {
    /** SubTotal kotor = sub total bersih + disc. */
    val subTotalBruto: Double get() = subTotal + disc
}
