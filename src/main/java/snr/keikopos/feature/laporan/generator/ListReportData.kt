/*
 * Plain immutable value describing one tabular report: its title, headers, rows, footers, groups,
 * company details and page layout.
 */
package snr.keikopos.feature.laporan.generator

/**
 * Only title is required; the other fields default to empty lists, blank strings, false or null,
 * and each row is a list of string cells.
 */
data class ListReportData(
    val title: String,
    val subtitle: String = "",
    val headers: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val footers: List<String> = emptyList(),
    val rowStyles: List<String> = emptyList(),
    val ratakanSaatEkspor: Boolean = false,
    val kolomUrutEkspor: Int? = null,
    val infoBlocks: List<String> = emptyList(),
    val groups: List<ReportGroup> = emptyList(),
    val companyName: String = "",
    val companyAddress: String = "",
    val companyPhone: String = "",
    val columnWidths: List<String>? = null,
    val landscape: Boolean = false,
    val paper: ReportPaper? = null
)
