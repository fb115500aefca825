/*
 * Holds one immutable row of a per-item sales report as plain values, with no logic of its own.
 */
package snr.keikopos.feature.laporan.penjualan

/**
 * The generated equals and hashCode cover all fourteen fields, so rows that differ only in idx
 * stay distinct.
 */
data class BarisPenjualanPerItem(
    val tanggal: String,
    val noTrx: String,
    val idx: Int,
    val kode: String,
    val nama: String,
    val satuan: String,
    val lokasi: String,
    val qty: Double,
    val harga: Double,
    val disc: Double,
    val subTotal: Double,
    val subHpp: Double,
    val customer: String,
    val user: String
)
