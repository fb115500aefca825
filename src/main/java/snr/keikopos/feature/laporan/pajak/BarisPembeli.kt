/*
 * Holds per-buyer totals: code, name, NPWP, invoice count, DPP and PPN amounts.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisPembeli(
    val kode: String, val nama: String, val npwp: String,
    val jumlahNota: Int, val dpp: Double, val ppn: Double
)
