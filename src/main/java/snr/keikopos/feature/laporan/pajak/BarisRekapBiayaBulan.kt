/*
 * Holds one account's per-month amounts; total is passed in, not summed here.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisRekapBiayaBulan(
    val kodeAkun: String,
    val namaAkun: String,
    val perBulan: Map<String, Double>,
    val total: Double
)
