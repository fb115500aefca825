/*
 * Immutable row for one PPh 23 entry, carrying bruto, tarifPersen and pph alongside optional
 * identifying text fields.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisPph23(
    val tanggal: String,
    val spk: String,
    val lawan: String,
    val bruto: Double,
    val tarifPersen: Double,
    val pph: Double,
    val jenis: String = "",
    val npwp: String = "",
    val kodeObjek: String = "",
    val usulanKodeObjek: String = "",
    val noBupot: String = "",
    val rekananTeridentifikasi: Boolean = true
)
