/*
 * Immutable row pairing a metode with its nota count and value.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisPenjualanMetode(
    val metode: String,
    val bank: String = "",
    val jumlahNota: Int,
    val nilai: Double,
    val ppn: Double = 0.0
)
