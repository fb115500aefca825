/*
 * Holds one transaction's balance row; sisa is stored as given, not computed from total minus
 * dibayar.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisSaldo(
    val tanggal: String,
    val noTrx: String,
    val pihak: String,
    val total: Double,
    val dibayar: Double,
    val sisa: Double,
    val jatuhTempo: String = "",
    val umurHari: Int = 0,
    val saldoAwal: Double = 0.0
)
