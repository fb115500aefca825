/*
 * Carries one expedition row; the identifier fields default to empty.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisPph23Ekspedisi(
    val tanggal: String,
    val expedisi: String,
    val nota: String,
    val bruto: Double,
    val tarifPersen: Double,
    val pph: Double,
    val npwp: String = "",
    val usulanKodeObjek: String = "",
    val kodeObjek: String = "",
    val noBupot: String = ""
) {
    /**
     * Computed on every read and never stored: bruto 100.0 and pph 2.0 give putaran2(98.0).
     */
    val neto: Double get() = putaran2(bruto - pph)
}
