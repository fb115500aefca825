/*
 * Exports a product list, with the optional multi-price rows of each product, as an HTML page or
 * an XLSX workbook. generateHtml reads product-type names and the company record from the
 * database, passes them with the data to buildLaporanProdukHtml, and writes the returned text to
 * disk. generatePdf only produces that HTML, at a path derived from the requested PDF path.
 * generateXlsx lays the sheet out by hand: a merged title row, a header row, one row per product,
 * and a separate block under each product that has multi-prices. Number cells share cell styles
 * through a per-call cache keyed by their format string.
 */
package snr.keikopos.feature.laporan.generator

import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.Year
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFDataFormat
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.feature.laporan.html_builder.buildLaporanProdukHtml
import snr.keikopos.feature.laporan.stock.ui.formatAngkaXlsx
import snr.keikopos.models.BarangMultiPriceModel

class LaporanProdukGenerator {

    // ── HTML (shared for PDF) ──────────────────────────────────────

    fun generateHtml(data: List<LaporanProdukReport>, outputPath: String) {
        // runBlocking holds the calling thread until the DAO query returns. The map goes from type
        // kode to type nama; if two types share a kode, associateBy keeps the last one.
        val jenisNamaMap = runBlocking { KeikoDatabase.getInstance().jenisProdukDao().getAll().associateBy({ it.kode }, { it.nama }) }
        // The company record may be null, and each company field then falls back to an empty
        // string.
        val p: PerusahaanEntity? = runBlocking { KeikoDatabase.getInstance().perusahaanDao().getPerusahaan() }
        val html = buildLaporanProdukHtml(
            data = data,
            jenisNamaMap = jenisNamaMap,
            companyName = p?.naPer ?: "",
            companyAddress = p?.alamat ?: "",
            companyPhone = p?.tlp ?: "",
        )
        File(outputPath).writeText(html)
    }

    fun generatePdf(data: List<LaporanProdukReport>, outputPath: String) {
        // Every occurrence of ".pdf" is replaced, so "out/laporan.pdf" becomes "out/laporan.html".
        // A path without ".pdf" is left unchanged, so the HTML is written to outputPath itself.
        val htmlPath = outputPath.replace(".pdf", ".html")
        generateHtml(data, htmlPath)
    }

    /**
     * Builds a complete page in memory without the database lookups: an A4-landscape style sheet,
     * a title with print timestamp, an eight-column product table, and a footer with the current
     * year.
     */
    private fun buildHtml(data: List<LaporanProdukReport>): String {
        val sb = StringBuilder()
        // trimIndent strips the common leading whitespace, and the timestamp is taken once, in
        // local time, as day-month-year hours:minutes.
        sb.appendLine("""<!DOCTYPE html>
<html><head><meta charset="UTF-8"/>
<style>
@page{size:A4 landscape;margin:8mm;}
body{font-family:'Segoe UI',Arial,sans-serif;font-size:11pt;margin:0;padding:0;color:#222;}
.paper{background:white;max-width:100%;width:297mm;min-height:210mm;margin:8px auto;padding:4mm 6mm;box-shadow:0 2px 12px rgba(0,0,0,0.15);border-radius:2px;}.header h1{font-size:14pt;margin:0;color:#1a237e;}
.header{text-align:center;margin-bottom:6px;padding-bottom:3px;border-bottom:2px solid #1a237e;}
.header h1{font-size:12pt;margin:0;color:#1a237e;}
.subtitle{font-size:6pt;color:#777;text-align:center;margin-bottom:3px;}
table{width:100%;border-collapse:collapse;margin-bottom:2px;}
th,td{border:1px solid #bbb;padding:1.5px 2px;text-align:left;word-wrap:break-word;}
th{background:#e8eaf6;font-size:10pt;font-weight:bold;color:#1a237e;text-align:center;vertical-align:middle;}
td{font-size:11pt;}
tr:nth-child(even){background:#f9f9f9;}
.mp-table{width:100%;margin-top:0;}
.mp-table td{background:#e8eaf6;font-size:10pt;padding:1.5px 2px;border:1px solid #bbb;color:#1a237e;}
.text-right{text-align:right;}
.text-center{text-align:center;}
.footer{margin-top:8px;padding-top:3px;border-top:1px solid #ccc;font-size:5.5pt;color:#888;text-align:center;}
@media print{body{background:white;padding:0;}.paper{box-shadow:none;border-radius:0;margin:0;padding:8mm 10mm;width:auto;min-height:auto;}}
</style></head>
<body style="background:#e0e0e0;">
<div class="paper"><div class="header"><h1>Daftar Produk</h1></div>
<p class="subtitle">Dicetak: ${LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"))}</p>
<table>
<thead>
<tr>
  <th style="width:12%">Kode</th>
  <th style="width:34%">Nama</th>
  <th style="width:8%">Jenis</th>
  <th style="width:8%">Satuan</th>
  <th style="width:12%" class="text-right">HPP</th>
  <th style="width:12%" class="text-right">Harga</th>
  <th style="width:8%" class="text-right">Stok</th>
  <th style="width:6%">Status</th>
</tr>
</thead>
<tbody>""".trimIndent())

        data.forEach { item ->
            val statusText = if (item.produk.status == 1) "Aktif" else "Nonaktif"
            sb.append("<tr>")
            // Text columns go through esc before being placed in the markup. Numbers are formatted
            // by formatReportNumber and are not escaped. kode is used without a null fallback,
            // unlike the other text columns.
            sb.append("<td>${esc(item.produk.kode)}</td>")
            sb.append("<td>${esc(item.produk.nama ?: "")}</td>")
            sb.append("<td>${esc(item.produk.jenis ?: "")}</td>")
            sb.append("<td>${esc(item.produk.satuan ?: "")}</td>")
            sb.append("<td class=\"text-right\">${formatReportNumber(item.produk.hpp ?: 0.0)}</td>")
            sb.append("<td class=\"text-right\">${formatReportNumber(item.produk.harga ?: 0.0)}</td>")
            sb.append("<td class=\"text-right\">${formatReportNumber(item.produk.stok ?: 0.0)}</td>")
            sb.append("<td>$statusText</td>")
            sb.append("</tr>")
            // The multi-prices sit in a nested table inside one cell spanning all eight columns,
            // so they get their own four columns instead of the outer widths.
            if (item.multiPrices.isNotEmpty()) {
                sb.append("<tr><td colspan=\"8\" style=\"padding:0\">")
                sb.append("<table class=\"mp-table\">")
                sb.append("<tr class=\"mp-header\"><td>Barcode</td><td>Satuan</td><td class=\"text-right\">Qty</td><td class=\"text-right\">Harga</td></tr>")
                item.multiPrices.forEach { mp: BarangMultiPriceModel ->
                    sb.append("<tr>")
                    sb.append("<td>${esc(mp.barcode ?: "")}</td>")
                    sb.append("<td>${esc(mp.satuan ?: "")}</td>")
                    sb.append("<td class=\"text-right\">${formatReportNumber(mp.qty ?: 0.0)}</td>")
                    sb.append("<td class=\"text-right\">${formatReportNumber(mp.harga ?: 0.0)}</td>")
                    sb.append("</tr>")
                }
                sb.append("</table>")
                sb.append("</td></tr>")
            }
        }

        sb.appendLine("""
</tbody>
</table>
<div class="footer">Dicetak dari KeikoPOS &copy; ${Year.now()}</div>
</div>
</body>
</html>""".trimIndent())
        return sb.toString()
    }

    /**
     * The ampersand must be replaced first; otherwise the entities produced by the later
     * replacements would be escaped again. For example, "<" would become "&amp;lt;" instead of
     * "&lt;".
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // ── XLSX ───────────────────────────────────────────────────────

    fun generateXlsx(data: List<LaporanProdukReport>, outputPath: String) {
        val wb = XSSFWorkbook()
        val sheet = wb.createSheet("Daftar Produk")

        // This single style object is shared by all eight header cells.
        val headerStyle = wb.createCellStyle().apply {
            fillForegroundColor = IndexedColors.DARK_BLUE.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(wb.createFont().apply {
                color = IndexedColors.WHITE.index
                bold = true
            })
        }

        val formatSel = wb.createDataFormat()
        // Every createCellStyle call adds a style to the whole workbook. Caching by format lets
        // cells with the same number format reuse one style instead of creating a style per cell.
        val gayaAngka = mutableMapOf<String, XSSFCellStyle>()

        // Title
        sheet.createRow(0).apply {
            createCell(0).apply {
                setCellValue("Daftar Produk")
                cellStyle = wb.createCellStyle().apply {
                    setFont(wb.createFont().apply { bold = true; fontHeightInPoints = 14 })
                }
            }
        }
        // The title is merged across row 0, columns A to H, matching the eight data columns.
        sheet.addMergedRegion(CellRangeAddress(0, 0, 0, 7))

        val headers = arrayOf("Kode", "Nama", "Jenis", "Satuan", "HPP", "Harga", "Stok", "Status")
        // Row 1 stays empty as a gap between the title and the header at row 2.
        var row = 2
        sheet.createRow(row).apply {
            headers.forEachIndexed { colIdx, h ->
                createCell(colIdx).apply {
                    setCellValue(h)
                    cellStyle = headerStyle
                }
            }
        }
        row++

        data.forEach { item ->
            sheet.createRow(row).apply {
                createCell(0).setCellValue(item.produk.kode)
                createCell(1).setCellValue(item.produk.nama ?: "")
                createCell(2).setCellValue(item.produk.jenis ?: "")
                createCell(3).setCellValue(item.produk.satuan ?: "")
                createCell(4).apply {
                    setCellValue(item.produk.hpp ?: 0.0)
                    // The style is picked from this value's own format, so cells in the same
                    // column can carry different number formats.
                    cellStyle = gayaAngkaUntuk(gayaAngka, wb, formatSel, item.produk.hpp ?: 0.0)
                }
                createCell(5).apply {
                    setCellValue(item.produk.harga ?: 0.0)
                    cellStyle = gayaAngkaUntuk(gayaAngka, wb, formatSel, item.produk.harga ?: 0.0)
                }
                createCell(6).apply {
                    setCellValue(item.produk.stok ?: 0.0)
                    cellStyle = gayaAngkaUntuk(gayaAngka, wb, formatSel, item.produk.stok ?: 0.0)
                }
                createCell(7).setCellValue(if (item.produk.status == 1) "Aktif" else "Nonaktif")
            }
            // With multi-prices, a product on row 3 is followed by a blank row 4, the label on row
            // 5, the block header on row 6, and two prices on rows 7 and 8. The final row++ then
            // leaves row 9 blank, and the next product lands on row 10.
            row++
            if (item.multiPrices.isNotEmpty()) {
                // Blank row before the multi-price block
                row++
                sheet.createRow(row++).apply {
                    // The multi-price block starts in column B, one column right of the product
                    // columns.
                    createCell(1).setCellValue("→ Multi Harga:")
                }
                arrayOf("Barcode", "Satuan", "Qty", "Harga").let { mpHeaders ->
                    sheet.createRow(row++).apply {
                        mpHeaders.forEachIndexed { colIdx, h ->
                            createCell(colIdx + 1).apply {
                                setCellValue(h)
                                // Unlike the cached number styles, a new grey style and font are
                                // created for each header cell of every block.
                                cellStyle = wb.createCellStyle().apply {
                                    fillForegroundColor = IndexedColors.GREY_25_PERCENT.index
                                    fillPattern = FillPatternType.SOLID_FOREGROUND
                                    setFont(wb.createFont().apply { bold = true })
                                }
                            }
                        }
                    }
                }
                item.multiPrices.forEach { mp ->
                    sheet.createRow(row++).apply {
                        createCell(1).setCellValue(mp.barcode ?: "")
                        createCell(2).setCellValue(mp.satuan ?: "")
                        createCell(3).apply {
                            setCellValue(mp.qty ?: 0.0)
                            cellStyle = gayaAngkaUntuk(gayaAngka, wb, formatSel, mp.qty ?: 0.0)
                        }
                        createCell(4).apply {
                            setCellValue(mp.harga ?: 0.0)
                            cellStyle = gayaAngkaUntuk(gayaAngka, wb, formatSel, mp.harga ?: 0.0)
                        }
                    }
                }
                row++
            }
        }

        // Any failure while sizing a column is swallowed, so that column keeps its default width
        // and the file is still written.
        for (i in 0..7) { try { sheet.autoSizeColumn(i) } catch (_: Throwable) {} }

        // The workbook is closed after the write, and also when the write throws.
        wb.use { FileOutputStream(outputPath).use { wb.write(it) } }
    }

    /**
     * Returns the cached style for a value's number format, creating it on first use. The key is
     * the format string from formatAngkaXlsx, a "|", and the bold flag. Every call in this class
     * uses the default bold of false.
     */
    private fun gayaAngkaUntuk(
        gayaAngka: MutableMap<String, XSSFCellStyle>,
        wb: XSSFWorkbook,
        formatSel: XSSFDataFormat,
        v: Double,
        bold: Boolean = false,
    ) = gayaAngka.getOrPut("${formatAngkaXlsx(v)}|$bold") {
        wb.createCellStyle().apply {
            // getFormat returns the workbook's index for the format string, registering the string
            // first if it is new.
            dataFormat = formatSel.getFormat(formatAngkaXlsx(v))
            if (bold) setFont(wb.createFont().apply { this.bold = true })
        }
    }
}
