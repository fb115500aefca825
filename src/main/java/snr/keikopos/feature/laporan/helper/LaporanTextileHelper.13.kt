package snr.keikopos.feature.laporan.helper

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import snr.keikopos.feature.laporan.generator.formatReportNumber

// Builds a summary row aligned to the header: label in the first column, totals under
// the quantity and value columns, and the row count just before the quantity column.
// Numbers are read in Indonesian format ("." thousands, "," decimal).
private fun buildAlignedSummary(
    headerList: List<String>,
    dataRows: List<List<String>>,
    label: String,
    countLabel: String = "unit"
): List<String> {
    // Falls back to "Stok" when there is no "Qty" header; if neither exists the quantity total and
    // the count are both left blank.
    val qtyIdx = headerList.indexOf("Qty").let { if (it >= 0) it else headerList.indexOf("Stok") }
    val nilaiIdx = headerList.indexOf("Nilai").let { if (it >= 0) it else headerList.indexOf("Nilai HPP") }
    val out = MutableList(headerList.size) { "" }
    out[0] = label
    // A cell that is missing or fails to parse counts as 0, so "1.250,5" adds 1250.5 and "-" adds
    // nothing.
    if (qtyIdx >= 0) out[qtyIdx] = formatReportNumber(dataRows.sumOf { row -> row.getOrNull(qtyIdx)?.replace(".", "")?.replace(",", ".")?.toDoubleOrNull() ?: 0.0 })
    if (nilaiIdx >= 0) out[nilaiIdx] = formatReportNumber(dataRows.sumOf { row -> row.getOrNull(nilaiIdx)?.replace(".", "")?.replace(",", ".")?.toDoubleOrNull() ?: 0.0 })
    // Skipped when the quantity column is first (index 0), so the label in column 0 is never
    // overwritten by the count.
    if (qtyIdx > 0) out[qtyIdx - 1] = "${dataRows.size} $countLabel"
    return out
}

// Age in days of a unit from its creation timestamp; -1 when missing or unparseable.
private fun generateAgingUnitUmurHari(today: LocalDate, created: String?): Int {
    if (created.isNullOrBlank()) return -1
    return try {
        // A space separator is turned into "T", so "2024-01-05 10:30:00" parses as ISO.
        val date = LocalDateTime.parse(created.replace(" ", "T")).date
        (today.toEpochDays() - date.toEpochDays()).toInt()
    } catch (e: Exception) { -1 }
}
