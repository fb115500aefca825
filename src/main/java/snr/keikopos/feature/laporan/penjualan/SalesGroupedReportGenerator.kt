/*
 * Builds a grouped sales report as HTML, XLSX or CSV from one SalesGroupReportData. The groupBy
 * value picks the title, the column headers and which SalesGroupRow fields fill each column. HTML
 * and CSV get each row's cells from sel and share totalRow for the closing line. The XLSX path
 * repeats the same column choice in its own when blocks, so a column change has to be made in sel,
 * headers and generateXlsx together. generatePdf produces only an HTML file.
 */
package snr.keikopos.feature.laporan.penjualan

import java.io.File
import java.io.FileOutputStream

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import snr.keikopos.feature.laporan.generator.BarisCsv
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.html_builder.buildReportHtml

/**
 * Holds no fields, so one instance can serve any number of calls and keeps nothing between them.
 */
class SalesGroupedReportGenerator {

    /**
     * writeText creates or overwrites the file at outputPath with the whole page in one write.
     */
    fun generateHtml(data: SalesGroupReportData, outputPath: String) {
        File(outputPath).writeText(buildSalesGroupedHtml(data))
    }

    /**
     * If outputPath does not contain ".pdf", replace leaves it unchanged and the HTML is written
     * to outputPath itself.
     */
    fun generatePdf(data: SalesGroupReportData, outputPath: String) {
        // Writes the HTML version next to the requested PDF path.
        generateHtml(data, outputPath.replace(".pdf", ".html"))
    }

    /**
     * Sheet layout: row 0 is the title merged across columns 0–4, row 1 is the period, row 2 stays
     * empty, row 3 holds the headers, and data starts at row 4.
     */
    fun generateXlsx(data: SalesGroupReportData, outputPath: String) {
        val wb = XSSFWorkbook()
        val sheet = wb.createSheet(title(data.groupBy))

        // Styles
        val hStyle = wb.createCellStyle().apply {
            // A solid dark blue fill with a bold white font, used only for the header cells.
            fillForegroundColor = IndexedColors.DARK_BLUE.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(wb.createFont().apply { color = IndexedColors.WHITE.index; bold = true })
        }
        val cStyle = wb.createCellStyle().apply {
            // "#,##0" shows thousands separators and no decimals; the stored double keeps its
            // fraction.
            dataFormat = wb.createDataFormat().getFormat("#,##0")
        }
        val bStyle = wb.createCellStyle().apply {
            dataFormat = wb.createDataFormat().getFormat("#,##0")
            setFont(wb.createFont().apply { bold = true })
        }

        // Title row
        val tr = sheet.createRow(0)
        tr.createCell(0).apply {
            setCellValue(title(data.groupBy))
            cellStyle = wb.createCellStyle().apply {
                setFont(wb.createFont().apply { bold = true; fontHeightInPoints = 14 })
            }
        }
        // The merge covers five columns, one more than the widest header list.
        sheet.addMergedRegion(CellRangeAddress(0, 0, 0, 4))

        // Period row
        sheet.createRow(1).createCell(0)
            .setCellValue("Periode: ${data.fromDate} s/d ${data.toDate}")

        // Header row
        val hr = sheet.createRow(3)
        // Header text comes from headers, so its order must match the column indexes used in the
        // data and total rows below.
        headers(data.groupBy).forEachIndexed { i, h -> cellText(hr, i, h, hStyle) }

        // Data rows
        data.groups.forEachIndexed { ri, row ->
            val r = sheet.createRow(4 + ri)
            // The label goes in column 0 with no style, in every grouping.
            cellText(r, 0, row.label)
            when (data.groupBy) {
                SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> {
                    // qty gets no number format here, so it shows in the default format, unlike
                    // nilai and profit.
                    cellDouble(r, 1, row.qty); cellDouble(r, 2, row.nilai, cStyle); cellDouble(r, 3, row.profit, cStyle)
                }
                SalesGroupBy.CUSTOMER, SalesGroupBy.USER, SalesGroupBy.SALES_USERS,
                SalesGroupBy.TIPE_CUSTOMER -> {
                    // count is an Int and goes through cellInt, which stores it as a numeric cell.
                    cellInt(r, 1, row.count); cellDouble(r, 2, row.nilai, cStyle)
                }
                SalesGroupBy.NOTA -> {
                    cellDouble(r, 1, row.nilai, cStyle)
                }
                SalesGroupBy.CARA_BAYAR -> {
                    cellDouble(r, 1, row.tunai, cStyle); cellDouble(r, 2, row.nonTunai, cStyle); cellDouble(r, 3, row.nilai, cStyle)
                }
                SalesGroupBy.SALES_STOCK -> {
                    // SALES_STOCK puts qty, nilai and count under the headers "Stok", "Penjualan"
                    // and "Sisa".
                    cellDouble(r, 1, row.qty); cellDouble(r, 2, row.nilai, cStyle); cellInt(r, 3, row.count)
                }
            }
        }

        // Total row
        val tot = 4 + data.groups.size + 1
        // One empty row separates data from total: with 3 groups the data uses rows 4–6, row 7
        // stays empty and the total lands on row 8.
        val totRow = sheet.createRow(tot)
        cellText(totRow, 0, "TOTAL", bStyle)
        when (data.groupBy) {
            SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> {
                cellDouble(totRow, 1, data.groups.sumOf { it.qty })
                // nilai's total is the caller's grandTotal rather than a sum of the rows, so it
                // shows whatever value the caller passed.
                cellDouble(totRow, 2, data.grandTotal, bStyle)
                cellDouble(totRow, 3, data.groups.sumOf { it.profit }, bStyle)
            }
            SalesGroupBy.CUSTOMER, SalesGroupBy.USER, SalesGroupBy.SALES_USERS,
            SalesGroupBy.TIPE_CUSTOMER -> {
                cellInt(totRow, 1, data.groups.sumOf { it.count }); cellDouble(totRow, 2, data.grandTotal, bStyle)
            }
            SalesGroupBy.NOTA -> {
                cellDouble(totRow, 1, data.grandTotal, bStyle)
            }
            SalesGroupBy.CARA_BAYAR -> {
                cellDouble(totRow, 1, data.groups.sumOf { it.tunai }, bStyle)
                cellDouble(totRow, 2, data.groups.sumOf { it.nonTunai }, bStyle)
                cellDouble(totRow, 3, data.grandTotal, bStyle)
            }
            SalesGroupBy.SALES_STOCK -> {
                cellDouble(totRow, 1, data.groups.sumOf { it.qty })
                cellDouble(totRow, 2, data.grandTotal, bStyle)
                cellInt(totRow, 3, data.groups.sumOf { it.count })
            }
        }

        // Columns 0–4 are sized to their content; runCatching drops any sizing exception so the
        // file is still written.
        repeat(5) { i -> runCatching { sheet.autoSizeColumn(i) } }

        // The workbook is only written once, after every row is built, so an exception earlier
        // leaves no partial file at outputPath.
        // use closes the workbook even if writing throws.
        wb.use { FileOutputStream(outputPath).use { wb.write(it) } }
    }

    /** Export CSV laporan grouped — kolom & ordering mengikuti XLSX untuk grup yang sama.
     *  Angka mentah (bukan terformat). Hanya kolom relevan per groupBy. */
    fun generateCsv(data: SalesGroupReportData, outputPath: String) {
        // Lines in order: title, period, an empty line, headers, one line per group, an empty
        // line, then the total.
        val sb = StringBuilder()
        val t = title(data.groupBy)
        sb.append(BarisCsv.kolom(listOf(t))).append('\n')
        sb.append(BarisCsv.kolom(listOf("Periode: ${data.fromDate} s/d ${data.toDate}"))).append('\n')
        sb.append('\n')
        sb.append(BarisCsv.kolom(headers(data.groupBy))).append('\n')
        // BarisCsv::angkaKanonik is passed to sel as the number writer, so the CSV cells differ
        // from the HTML ones only in how numbers are written.
        data.groups.forEach { row -> sb.append(BarisCsv.kolom(sel(data.groupBy, row, BarisCsv::angkaKanonik))).append('\n') }
        sb.append('\n')
        // Total: the same per-grouping columns as the data rows, as in the HTML and XLSX.
        sb.append(BarisCsv.kolom(sel(data.groupBy, totalRow(data), BarisCsv::angkaKanonik))).append('\n')
        // The whole text is built in memory first and then written in one call, replacing any
        // existing file.
        File(outputPath).writeText(sb.toString())
    }

    /** HTML laporan grouped — kolom mengikuti XLSX untuk grup yang sama, total di baris akhir. */
    fun buildSalesGroupedHtml(data: SalesGroupReportData): String {
        // Built once and kept, because the loop below recognises the total row by identity (===),
        // not by its label.
        val total = totalRow(data)
        val tabel = buildString {
            append("<table class=\"resizable\"><thead><tr>")
            // Column 0 stays left-aligned and every later column gets the "right" class, matching
            // the td cells below.
            headers(data.groupBy).forEachIndexed { i, h -> append("<th${if (i > 0) " class=\"right\"" else ""}>${esc(h)}</th>") }
            append("</tr></thead><tbody>")
            (data.groups + total).forEach { r ->
                append(if (r === total) "<tr class=\"total-row\">" else "<tr>")
                // Values are formatted with nf and then escaped, so a label such as "A&B" appears
                // as "A&amp;B" in the markup.
                sel(data.groupBy, r, ::nf).forEachIndexed { i, v -> append("<td${if (i > 0) " class=\"right\"" else ""}>${esc(v)}</td>") }
                append("</tr>")
            }
            append("</tbody></table>")
        }
        // buildReportHtml receives the title, the period line and the finished table as its body.
        return buildReportHtml(title(data.groupBy), "Periode: ${data.fromDate} s/d ${data.toDate}", tabel)
    }

    /**
     * Number formatting for HTML is delegated entirely to formatReportNumber.
     */
    private fun nf(v: Double): String = formatReportNumber(v)

    /** One row's cells in the columns of [headers] for the same grouping; [angka] writes the numbers. */
    private fun sel(g: SalesGroupBy, r: SalesGroupRow, angka: (Double) -> String): List<String> = when (g) {
        // Each list has as many entries as headers returns for the same grouping; count is written
        // with toString, so angka never sees it.
        SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> listOf(r.label, angka(r.qty), angka(r.nilai), angka(r.profit))
        SalesGroupBy.CUSTOMER, SalesGroupBy.USER, SalesGroupBy.SALES_USERS,
        SalesGroupBy.TIPE_CUSTOMER -> listOf(r.label, r.count.toString(), angka(r.nilai))
        SalesGroupBy.NOTA -> listOf(r.label, angka(r.nilai))
        SalesGroupBy.CARA_BAYAR -> listOf(r.label, angka(r.tunai), angka(r.nonTunai), angka(r.nilai))
        SalesGroupBy.SALES_STOCK -> listOf(r.label, angka(r.qty), angka(r.nilai), r.count.toString())
    }

    /** The TOTAL row: the groups summed, with the caller's grandTotal as its nilai. */
    private fun totalRow(data: SalesGroupReportData) = SalesGroupRow(
        "TOTAL", qty = data.groups.sumOf { it.qty }, nilai = data.grandTotal, profit = data.groups.sumOf { it.profit },
        count = data.groups.sumOf { it.count }, tunai = data.groups.sumOf { it.tunai }, nonTunai = data.groups.sumOf { it.nonTunai },
    )

    /**
     * title, headers and sel are when expressions over SalesGroupBy, so a new constant does not
     * compile until each one gets a branch.
     */
    private fun title(g: SalesGroupBy) = when (g) {
        SalesGroupBy.BARANG       -> "LAPORAN PENJUALAN GROUP BY BARANG"
        SalesGroupBy.TOP_SALES    -> "LAPORAN TOP SALES"
        SalesGroupBy.CUSTOMER     -> "LAPORAN PENJUALAN GROUP BY CUSTOMER"
        SalesGroupBy.USER         -> "LAPORAN PENJUALAN GROUP BY USER"
        SalesGroupBy.SALES_USERS  -> "LAPORAN SALES PER USER"
        SalesGroupBy.TIPE_CUSTOMER -> "LAPORAN PENJUALAN PER TIPE CUSTOMER"
        SalesGroupBy.NOTA         -> "LAPORAN PENJUALAN GROUP BY NOTA"
        SalesGroupBy.CARA_BAYAR   -> "LAPORAN PENJUALAN CARA BAYAR"
        SalesGroupBy.SALES_STOCK  -> "LAPORAN SALES & STOCK"
    }

    /**
     * USER and SALES_USERS share one header list, and BARANG and TOP_SALES share another, just as
     * they share cells in sel.
     */
    private fun headers(g: SalesGroupBy) = when (g) {
        SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> listOf("Barang", "Qty", "Total", "Laba")
        SalesGroupBy.CUSTOMER                   -> listOf("Customer", "Transaksi", "Total")
        SalesGroupBy.USER, SalesGroupBy.SALES_USERS -> listOf("User", "Transaksi", "Total")
        SalesGroupBy.TIPE_CUSTOMER              -> listOf("Tipe Customer", "Transaksi", "Total")
        SalesGroupBy.NOTA                       -> listOf("No. Transaksi", "Total")
        SalesGroupBy.CARA_BAYAR                 -> listOf("Metode", "Tunai", "Non Tunai", "Total")
        SalesGroupBy.SALES_STOCK                -> listOf("Barang", "Stok", "Penjualan", "Sisa")
    }

    /**
     * "&" is replaced first; otherwise the "&" in an already written "&lt;" would be escaped again
     * into "&amp;lt;".
     */
    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * When s is null the cell keeps the workbook's default style.
     */
    private fun cellText(r: Row, c: Int, v: String, s: CellStyle? = null): Cell =
        r.createCell(c).also { it.setCellValue(v); s?.let { st -> it.cellStyle = st } }

    private fun cellDouble(r: Row, c: Int, v: Double, s: CellStyle? = null): Cell =
        r.createCell(c).also { it.setCellValue(v); s?.let { st -> it.cellStyle = st } }

    /**
     * The int is stored as a double, because numeric cell values are set as doubles here.
     */
    private fun cellInt(r: Row, c: Int, v: Int, s: CellStyle? = null): Cell =
        r.createCell(c).also { it.setCellValue(v.toDouble()); s?.let { st -> it.cellStyle = st } }
}
