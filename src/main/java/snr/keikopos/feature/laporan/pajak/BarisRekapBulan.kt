/*
 * Holds one month's named values plus a row count supplied by the caller.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisRekapBulan(
    val bulan: String,
    val nilai: Map<String, Double>,
    val jumlahBaris: Int
)
