/*
 * Turns one SalesSummaryData into a sales report file in HTML, XLSX or CSV form, and the PDF entry
 * point only writes the HTML version. Each generate method works on its own and overwrites the
 * file at the given path. The XLSX and CSV writers share a layout: title and period, ten summary
 * figures, then optional BKP/non-BKP totals and optional per-item detail. data.level picks those
 * optional sections, and levels are compared with == and >=, so the declared order of
 * SalesSummaryLevel decides which sections appear.
 */
package snr.keikopos.feature.laporan.penjualan

import java.io.File
import java.io.FileOutputStream
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.feature.laporan.generator.BarisCsv
import snr.keikopos.feature.laporan.generator.formatReportNumber

class SalesSummaryGenerator {

    /**
     * The markup comes from buildSalesSummaryHtml, and writeText replaces any existing file and
     * encodes the text as UTF-8.
     */
    fun generateHtml(data: SalesSummaryData, outputPath: String) {
        val html = buildSalesSummaryHtml(data)
        File(outputPath).writeText(html)
    }

    // Writes the HTML version next to the requested .pdf path
    fun generatePdf(data: SalesSummaryData, outputPath: String) = generateHtml(data, outputPath.replace(".pdf", ".html"))

    fun generateXlsx(data: SalesSummaryData, outputPath: String) {
        val wb = XSSFWorkbook()
        val sheet = wb.createSheet("Laporan Penjualan")

        // Each style is created once and shared by every cell that uses it, rather than built
        // again for each cell.
        val headerStyle: CellStyle = wb.createCellStyle().apply {
            fillForegroundColor = IndexedColors.DARK_BLUE.index; fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(wb.createFont().apply { color = IndexedColors.WHITE.index; bold = true })
        }
        val currencyStyle: CellStyle = wb.createCellStyle().apply {
            dataFormat = wb.createDataFormat().getFormat("#,##0")
        }

        // Title
        val titleRow = sheet.createRow(0)
        titleRow.createCell(0).apply { setCellValue("LAPORAN PENJUALAN"); cellStyle = wb.createCellStyle().apply { setFont(wb.createFont().apply { bold = true; fontHeightInPoints = 14 }) } }
        // The title cell spans columns 0 to 5 of row 0.
        sheet.addMergedRegion(CellRangeAddress(0, 0, 0, 5))

        val periodeRow = sheet.createRow(1)
        periodeRow.createCell(0).setCellValue("Periode: ${data.fromDate} s/d ${data.toDate}")

        // Summary
        val sh = sheet.createRow(3)
        sh.addTextCell(0, "Keterangan", headerStyle); sh.addTextCell(1, "Nilai", headerStyle)

        // Row 2 stays blank, and the ten summary pairs fill rows 4 to 13, which leaves ri at 14.
        // The transaction count is turned into a Double so it fits the same pair type and number
        // style.
        var ri = 4
        listOf(
            "Total Transaksi" to data.totalTransactions.toDouble(),
            "Total Penjualan" to data.totalSales,
            "Total Diskon" to data.totalDiscount,
            "Total Charge" to data.totalCharge,
            "Penjualan Bersih" to data.netSales,
            "Total HPP" to data.totalHpp,
            "Laba Kotor" to data.totalProfit,
            "Penjualan Tunai" to data.cashSales,
            "Penjualan Kartu" to data.cardSales,
            "Rata-rata per Transaksi" to data.avgTransaction
        ).forEach { (l, v) -> val r = sheet.createRow(ri++); r.addTextCell(0, l); r.addNumberCell(1, v, currencyStyle) }

        // Only the exact BKP_NON_BKP level gets this block. Starting from ri = 14, row 14 stays
        // blank, the header lands on row 15 and the two values on rows 16 and 17, which leaves ri
        // at 18.
        if (data.level == SalesSummaryLevel.BKP_NON_BKP) {
            ri++
            val bkpRow = sheet.createRow(ri++); bkpRow.addTextCell(0, "BKP", headerStyle); bkpRow.addTextCell(1, "Nilai", headerStyle)
            sheet.createRow(ri++).let { r -> r.addTextCell(0, "Penjualan BKP"); r.addNumberCell(1, data.bkpSales, currencyStyle) }
            sheet.createRow(ri++).let { r -> r.addTextCell(0, "Penjualan Non-BKP"); r.addNumberCell(1, data.nonBkpSales, currencyStyle) }
        }

        // Two blank rows come before the detail header, so from 14 the header is row 16, or row 20
        // after the BKP block. The header always lists nine columns, whatever the level.
        if (data.level >= SalesSummaryLevel.WITH_DETAIL && data.detailItems.isNotEmpty()) {
            ri += 2
            val dh = sheet.createRow(ri++)
            listOf("No. Trx", "Tgl", "Barang", "Qty", "Harga", "Disc", "Subtotal", "HPP", "Laba").forEachIndexed { i, h -> dh.addTextCell(i, h, headerStyle) }
            for (item in data.detailItems) {
                val dr = sheet.createRow(ri++)
                dr.addTextCell(0, item.noTrx); dr.addTextCell(1, item.tanggal); dr.addTextCell(2, item.namaBarang)
                // Qty is written without the currency style, so it keeps the default number
                // format.
                dr.addNumberCell(3, item.qty); dr.addNumberCell(4, item.harga, currencyStyle); dr.addNumberCell(5, item.discount, currencyStyle); dr.addNumberCell(6, item.subTotal, currencyStyle)
                // Below MORE_DETAIL, columns 7 and 8 stay empty under their HPP and Laba headings.
                if (data.level >= SalesSummaryLevel.MORE_DETAIL) {
                    dr.addNumberCell(7, item.hpp, currencyStyle); dr.addNumberCell(8, item.laba, currencyStyle)
                }
            }
        }

        // This covers the nine detail columns. Any failure while sizing is swallowed, so it cannot
        // stop the file from being written.
        for (i in 0..8) { try { sheet.autoSizeColumn(i) } catch (_: Throwable) {} }
        // use closes the workbook, so a failed write still releases it.
        wb.use { FileOutputStream(outputPath).use { wb.write(it) } }
    }

    /**
     * The whole text is built in memory and then written in one call, which replaces any existing
     * file.
     */
    fun generateCsv(data: SalesSummaryData, outputPath: String) {
        val lines = buildString {
            appendLine("LAPORAN PENJUALAN")
            appendLine("Periode: ${data.fromDate} s/d ${data.toDate}")
            appendLine()
            appendLine("Keterangan,Nilai")
            // The count is written as it is, while every money value passes through
            // BarisCsv.angkaKanonik.
            appendLine("Total Transaksi,${data.totalTransactions}")
            appendLine("Total Penjualan,${BarisCsv.angkaKanonik(data.totalSales)}")
            appendLine("Total Diskon,${BarisCsv.angkaKanonik(data.totalDiscount)}")
            appendLine("Total Charge,${BarisCsv.angkaKanonik(data.totalCharge)}")
            appendLine("Penjualan Bersih,${BarisCsv.angkaKanonik(data.netSales)}")
            appendLine("Total HPP,${BarisCsv.angkaKanonik(data.totalHpp)}")
            appendLine("Laba Kotor,${BarisCsv.angkaKanonik(data.totalProfit)}")
            appendLine("Penjualan Tunai,${BarisCsv.angkaKanonik(data.cashSales)}")
            appendLine("Penjualan Kartu,${BarisCsv.angkaKanonik(data.cardSales)}")
            appendLine("Rata-rata per Transaksi,${BarisCsv.angkaKanonik(data.avgTransaction)}")
            if (data.level == SalesSummaryLevel.BKP_NON_BKP) {
                appendLine()
                appendLine("Penjualan BKP,${BarisCsv.angkaKanonik(data.bkpSales)}")
                appendLine("Penjualan Non-BKP,${BarisCsv.angkaKanonik(data.nonBkpSales)}")
            }
            if (data.level >= SalesSummaryLevel.WITH_DETAIL && data.detailItems.isNotEmpty()) {
                appendLine()
                // Unlike the XLSX sheet, the CSV header drops HPP and Laba below MORE_DETAIL, so
                // each data row has as many fields as its header.
                if (data.level >= SalesSummaryLevel.MORE_DETAIL) appendLine("No.Trx,Tgl,Barang,Qty,Harga,Disc,Subtotal,HPP,Laba")
                else appendLine("No.Trx,Tgl,Barang,Qty,Harga,Disc,Subtotal")
                // The three text fields are passed together to BarisCsv.kolom, and the numbers
                // follow after it with plain commas.
                data.detailItems.forEach { item ->
                    append("${BarisCsv.kolom(listOf(item.noTrx, item.tanggal, item.namaBarang))},${item.qty},${BarisCsv.angkaKanonik(item.harga)},${BarisCsv.angkaKanonik(item.discount)},${BarisCsv.angkaKanonik(item.subTotal)}")
                    if (data.level >= SalesSummaryLevel.MORE_DETAIL) append(",${BarisCsv.angkaKanonik(item.hpp)},${BarisCsv.angkaKanonik(item.laba)}")
                    appendLine()
                }
            }
        }
        File(outputPath).writeText(lines)
    }

    private fun nf(v: Double): String = formatReportNumber(v)
    /**
     * The ampersand must be replaced first; doing it later would re-escape the '&' of entities
     * already produced, e.g. "<" would become "&amp;lt;".
     */
    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * With a null style the cell keeps the workbook's default style.
     */
    private fun Row.addTextCell(col: Int, value: String, style: CellStyle? = null) = createCell(col).apply { setCellValue(value); if (style != null) cellStyle = style }
    private fun Row.addNumberCell(col: Int, value: Double, style: CellStyle? = null) = createCell(col).apply { setCellValue(value); if (style != null) cellStyle = style }
}
