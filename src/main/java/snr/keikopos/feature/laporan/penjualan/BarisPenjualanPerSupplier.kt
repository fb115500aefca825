/*
 * Holds one immutable row of a per-supplier sales report, with each row tagged by its
 * kodeSupplier.
 */
package snr.keikopos.feature.laporan.penjualan

/**
 * The generated componentN functions follow this declaration order, so reordering the thirteen
 * fields silently changes any destructuring.
 */
data class BarisPenjualanPerSupplier(
    val noTrx: String,
    val tanggal: String,
    val idx: Int,
    val customer: String,
    val kodeBarang: String,
    val namaBarang: String,
    val satuan: String,
    val qty: Double,
    val harga: Double,
    val subDiscount: Double,
    val subHpp: Double,
    val subTotal: Double,
    val kodeSupplier: String
)
