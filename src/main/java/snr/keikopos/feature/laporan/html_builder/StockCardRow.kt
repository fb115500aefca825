/*
 * Holds one stock card row as plain values; varian and lawan default to empty strings, and
 * saldoMutlak defaults to null.
 */
package snr.keikopos.feature.laporan.html_builder

data class StockCardRow(
    val tanggal: String,
    val noTrx: String,
    val tipe: String,
    val masuk: Double,
    val keluar: Double,
    val stok: Double,
    val varian: String = "",    // opsional
    val lawan: String = "",     // opsional
    val saldoMutlak: Double? = null // opsional
)
