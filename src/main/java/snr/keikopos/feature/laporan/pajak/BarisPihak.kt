/*
 * Immutable row holding a party's kode, nama, alamat and saldo.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisPihak(
    val kode: String,
    val nama: String,
    val alamat: String,
    val saldo: Double
)
