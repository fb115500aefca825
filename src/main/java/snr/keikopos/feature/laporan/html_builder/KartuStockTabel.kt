/*
 * Holds the columns, the text cells of each row, and an optional total row.
 */
package snr.keikopos.feature.laporan.html_builder

data class KartuStockTabel(
    val kolom: List<KartuStockKolom>,
    val baris: List<List<String>>,
    val totalRow: List<String> = emptyList(),
)
