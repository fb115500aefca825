/*
 * Holds table rows as lists of cell text, alongside a separate list of row style strings.
 */
package snr.keikopos.feature.laporan.html_builder

data class BarisBergaya(
    val rows: List<List<String>>,
    val rowStyles: List<String>
)
