package snr.keikopos.feature.laporan.generator

import java.io.File
import java.io.FileOutputStream

import kotlin.math.abs
import kotlinx.coroutines.runBlocking

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.PrintSetup
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFDataFormat
import org.apache.poi.xssf.usermodel.XSSFFont
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.html_builder.buildListReportHtml
import snr.keikopos.feature.laporan.stock.ui.formatAngkaXlsx

class ListReportGenerator {
    // ── XLSX: banyak sheet sekaligus (1 workbook, 1 sheet per laporan) ──
    // Menulis daftar tabel polos (subtitle + header + baris + footer) per sheet.
    fun generateXlsxSheets(sheets: List<ListReportData>, outputPath: String) {
        // Builds one sheet per entry, in list order. Sheet positions come from the list index, so
        // duplicate titles get suffixes based on that position.
        val wb = XSSFWorkbook()
        sheets.forEachIndexed { idx, data ->
            tulisSheetPajak(wb, data, idx)
        }
        // The workbook is written in full before it is closed. Closing first would lose the
        // in-memory content.
        wb.use { FileOutputStream(outputPath).use { wb.write(it) } }
    }

    private fun tulisSheetPajak(wb: XSSFWorkbook, data: ListReportData, idx: Int) {
        // Nama sheet: POI batasi 31 karakter dan melarang : \ / ? * [ ].
        val namaSheet = data.title.take(31).ifBlank { "Sheet ${idx + 1}" }
            .replace('[', '(').replace(']', ')')
            .replace(':', '-').replace('\\', '-').replace('/', '-')
            .replace('?', ' ').replace('*', ' ')
        // Nama sheet Excel harus unik, jadi judul yang sudah dipakai ditandai nomor.
        val nama = if (wb.getSheet(namaSheet) == null) namaSheet else
            (namaSheet.take(25) + " (${idx + 1})")
        val sheet = wb.createSheet(nama)
        val headerStyle = wb.createCellStyle().apply {
            fillForegroundColor = IndexedColors.DARK_BLUE.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(wb.createFont().apply { bold = true; color = IndexedColors.WHITE.index })
        }
        val boldStyle = wb.createCellStyle().apply { setFont(wb.createFont().apply { bold = true }) }
        val formatAngka = wb.createDataFormat()
        val fontBold = wb.createFont().apply { bold = true }
        // Cache gaya sel angka per (format, bold).
        val cacheGaya = mutableMapOf<String, XSSFCellStyle>()
        var r = 0
        // The subtitle row exists only when the subtitle is non-blank. Otherwise the header lands
        // on row 0.
        if (data.subtitle.isNotBlank()) {
            sheet.createRow(r++).createCell(0).setCellValue(data.subtitle)
        }
        val hr = sheet.createRow(r++)
        data.headers.forEachIndexed { c, h ->
            hr.createCell(c).apply { setCellValue(h); cellStyle = headerStyle }
        }
        for (row in data.rows) {
            val rr = sheet.createRow(r++)
            row.forEachIndexed { c, v ->
                val hdr = data.headers.getOrNull(c)
                val a = SelAngkaLaporan.angka(v, hdr)
                val cell = rr.createCell(c)
                if (a != null) {
                    cell.setCellValue(a)
                    cell.cellStyle = gayaAngkaPajak(cacheGaya, wb, formatAngka, fontBold, hdr, false, a)
                } else {
                    cell.setCellValue(v)
                }
            }
        }
        if (data.footers.isNotEmpty()) {
            val fr = sheet.createRow(r)
            data.footers.forEachIndexed { c, v ->
                val hdr = data.headers.getOrNull(c)
                val a = SelAngkaLaporan.angka(v, hdr)
                val cell = fr.createCell(c)
                if (a != null) {
                    cell.setCellValue(a)
                    cell.cellStyle = gayaAngkaPajak(cacheGaya, wb, formatAngka, fontBold, hdr, true, a)
                } else {
                    cell.setCellValue(v)
                    cell.cellStyle = boldStyle
                }
            }
        }
        // Every header column gets a fixed width of 18 characters. The width unit is 1/256 of a
        // character width.
        repeat(data.headers.size) { sheet.setColumnWidth(it, 256 * 18) }
    }

    fun generateHtml(data: ListReportData, outputPath: String) {
        runBlocking {
            val p = DatabaseHelper.database.perusahaanDao().getPerusahaan()
            // Company details from the database override those on the report. Missing address or
            // phone become empty strings, so the HTML omits those lines.
            val enriched = if (p != null) data.copy(companyName = p.naPer, companyAddress = p.alamat ?: "", companyPhone = p.tlp ?: "") else data
            val html = buildListReportHtml(enriched)
            File(outputPath).writeText(html)
        }
    }

    fun buildHtmlString(data: ListReportData): String {
        // Blocks the calling thread until the database read finishes, so it must not be called
        // from a thread that cannot block.
        val p = runBlocking { DatabaseHelper.database.perusahaanDao().getPerusahaan() }
        val enriched = if (p != null) data.copy(companyName = p.naPer, companyAddress = p.alamat ?: "", companyPhone = p.tlp ?: "") else data
        return buildListReportHtml(enriched)
    }

    // ── PDF (HTML) ──
    fun generatePdf(data: ListReportData, outputPath: String) {
        // Tulis HTML di path yang sama dengan akhiran .html
        generateHtml(data, outputPath.replace(".pdf", ".html"))
    }

    // ── XLSX (Apache POI) ──
    fun generateXlsx(data: ListReportData, outputPath: String) {
        val wb = XSSFWorkbook()
        val sheetName = data.title.take(31).ifBlank { "Laporan" }
        val sheet = wb.createSheet(sheetName.replace('[', '(').replace(']', ')').replace(':', '-').replace('\\', '-').replace('/', '-').replace('?', ' ').replace('*', ' '))

        // ── fonts ──
        val fontPutih = wb.createFont().apply { color = IndexedColors.WHITE.index; bold = true }
        val fontBold = wb.createFont().apply { bold = true }
        val titleFont = wb.createFont().apply { bold = true; fontHeightInPoints = 14 }
        val subFont = wb.createFont().apply { bold = true; fontHeightInPoints = 12; color = IndexedColors.DARK_RED.index }

        val headerStyle = wb.createCellStyle().apply {
            setFillForegroundColor(IndexedColors.DARK_BLUE.index)
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(fontPutih)
            wrapText = true
        }
        val dataFormat = wb.createDataFormat()
        val boldStyle = wb.createCellStyle().apply { setFont(fontBold) }
        val headBarStyle = wb.createCellStyle().apply {
            setFillForegroundColor(IndexedColors.LIGHT_BLUE.index)
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(fontBold)
        }

        // row style cache (by status/row style)
        val rowStyleMap = mutableMapOf<String, CellStyle>()
        val rowNumStyleMap = mutableMapOf<String, CellStyle>()  // cache gaya sel angka per (format, bold, gaya)
        // Applies the row-style colour and font to the style passed in and returns that same
        // object. Callers must pass a fresh style, never a shared one. The solid fill is set only
        // for style names that give a fill colour, and matching ignores case.
        val rowStyleFor: (CellStyle, String) -> CellStyle = { s, style ->
            when (style.lowercase()) {
                "danger" -> s.apply { setFillForegroundColor(IndexedColors.ROSE.index); setFont(fontBold) }
                "ok" -> s.apply { setFillForegroundColor(IndexedColors.LIGHT_GREEN.index); setFont(fontBold) }
                "warn" -> s.apply { setFillForegroundColor(IndexedColors.LIGHT_YELLOW.index); setFont(fontBold) }
                "total" -> s.apply { setFillForegroundColor(IndexedColors.PALE_BLUE.index); setFont(fontBold) }
                "section" -> s.apply { setFont(fontBold) }
                else -> s
            }.also { if (it.fillForegroundColor != IndexedColors.AUTOMATIC.index) it.fillPattern = FillPatternType.SOLID_FOREGROUND }
        }

        // Sizes the title merge and the default widths. It uses the larger of the header count and
        // the first group's detail header count, or 2 when there are no groups.
        val numCols = data.headers.size.coerceAtLeast(if (data.groups.isNotEmpty()) data.groups[0].detailHeaders.size else 2)

        // ── Title (merged) ──
        val titleRow = sheet.createRow(0)
        titleRow.createCell(0).apply { setCellValue(data.title); cellStyle = wb.createCellStyle().apply { setFont(titleFont) } }
        // Merging a single cell with itself is skipped, so the range only ever covers two or more
        // columns.
        if (numCols > 1) {
            sheet.addMergedRegion(CellRangeAddress(0, 0, 0, numCols - 1))
        }

        // ── Subtitle ──
        if (data.subtitle.isNotBlank()) {
            sheet.createRow(1).createCell(0).setCellValue(data.subtitle)
        }

        // ── Info blocks ── (selalu mulai di baris 2)
        var r = 2
        data.infoBlocks.forEach { info ->
            sheet.createRow(r++).createCell(0).setCellValue(info)
        }
        // This is the row index of the table header when there are no groups. Print title rows and
        // the freeze pane are both anchored here.
        val baseRow = r

        if (data.groups.isEmpty()) {
            // header row
            val hr = sheet.createRow(r++)
            data.headers.forEachIndexed { c, h -> buatSel(hr, c, h, headerStyle) }
            // data rows
            data.rows.forEachIndexed { ri, row ->
                val rowStyle = data.rowStyles.getOrElse(ri) { "" }
                val isSub = rowStyle.lowercase() == "section"
                val dr = sheet.createRow(r++)
                row.forEachIndexed { c, v -> tulisSel(boldStyle, rowNumStyleMap, rowStyleFor, wb, dataFormat, fontBold, rowStyleMap, dr, c, v, data.headers.getOrNull(c), isSub, rowStyle) }
            }
            // footer
            if (data.footers.isNotEmpty()) {
                // Leaves one empty row between the data and the footer.
                r++
                val fr = sheet.createRow(r++)
                // Right-aligns a short footer under the last columns. For example, with 5 headers
                // and 2 footers the offset is 3, so the footers land in columns 3 and 4 and take
                // those columns' headers for number detection.
                val offset = if (data.headers.size > data.footers.size) data.headers.size - data.footers.size else 0
                data.footers.forEachIndexed { c, v -> tulisSel(boldStyle, rowNumStyleMap, rowStyleFor, wb, dataFormat, fontBold, rowStyleMap, fr, c + offset, v, data.headers.getOrNull(c + offset), true, "") }
            }
        } else {
            // ── per-group rendering ──
            data.groups.forEach { g ->
                // Jarak antar grup
                r++
                // Baris kepala grup: sel angka (selain kolom pertama) ditulis numerik,
                // sisanya teks dengan gaya kepala grup.
                val headR: Row = sheet.createRow(r++)
                g.headData.forEachIndexed { ci, v ->
                    val a = SelAngkaLaporan.angka(v, g.headColumns.getOrNull(ci))
                    // Column 0 of the group head is always written as text, even when it parses as
                    // a number, for example a code or an ID.
                    if (a != null && ci > 0) headR.createCell(ci).apply {
                        setCellValue(a)
                        cellStyle = gayaAngkaUntuk(rowNumStyleMap, rowStyleFor, wb, dataFormat, fontBold, formatAngkaXlsx(a), false, "")
                    } else buatSel(headR, ci, v, headBarStyle)
                }
                // detail header
                val dhR = sheet.createRow(r++)
                g.detailHeaders.forEachIndexed { ci, h -> buatSel(dhR, ci, h, headerStyle) }
                // detail data rows
                g.detailRows.forEachIndexed { di, row ->
                    val rowStyle = g.detailRowStyles.getOrElse(di) { "" }
                    val dR = sheet.createRow(r++)
                    row.forEachIndexed { c, v -> tulisSel(boldStyle, rowNumStyleMap, rowStyleFor, wb, dataFormat, fontBold, rowStyleMap, dR, c, v, g.detailHeaders.getOrNull(c), false, rowStyle) }
                }
                // subtotal row
                if (g.subtotalRow.isNotEmpty()) {
                    val sR = sheet.createRow(r++)
                    // Subtotal cells are bold and use the "total" style, so numbers in this row
                    // share its fill.
                    g.subtotalRow.forEachIndexed { c, v -> tulisSel(boldStyle, rowNumStyleMap, rowStyleFor, wb, dataFormat, fontBold, rowStyleMap, sR, c, v, g.detailHeaders.getOrNull(c), true, "total") }
                }
            }
            // grand-total footer from data.footers (jika ada)
            if (data.footers.isNotEmpty()) {
                r++
                // Footers line up with the first group's detail columns, as in the HTML.
                val dh = data.groups.first().detailHeaders
                val offset = if (dh.size > data.footers.size) dh.size - data.footers.size else 0
                val fr = sheet.createRow(r++)
                data.footers.forEachIndexed { c, v -> tulisSel(boldStyle, rowNumStyleMap, rowStyleFor, wb, dataFormat, fontBold, rowStyleMap, fr, c + offset, v, dh.getOrNull(c + offset), true, "") }
            }
        }

        // ── Column widths ──
        val hasColWidths = data.columnWidths?.isNotEmpty() == true ||
            data.groups.any { it.detailColumnWidths?.isNotEmpty() == true }
        if (hasColWidths) {
            // Pakai columnWidths laporan jika diset, lalu lebar detail grup, fallback ke lebar rata per kolom.
            val lebarPenuh = 160.0 * 256  // 100% = 160 karakter (satuan 1/256 lebar karakter)
            // With no explicit widths, every column gets an equal share. For 4 columns each is
            // "25.0000%", which gives 25/100 × 40960 = 10240 units, or 40 characters.
            val pct = data.columnWidths ?: data.groups.firstNotNullOfOrNull { it.detailColumnWidths?.ifEmpty { null } }
                ?: List(numCols) { "%.4f%%".format(100.0 / numCols) }
            val nCols = pct.size
            // Covers as many columns as the widest group's width list, even when the report-level
            // list is shorter.
            val total = nCols.coerceAtLeast(data.groups.maxOfOrNull { it.detailColumnWidths?.size ?: 0 } ?: 0)
            for (c in 0 until total) {
                // Columns beyond the list reuse the last given percentage.
                val p = pct.getOrNull(c) ?: pct.last()
                // If a value does not parse as a number, it falls back to an equal share of the
                // total columns.
                val widthUnit = p.trim().removeSuffix("%").toDoubleOrNull() ?: (100.0 / total)
                // Each width is clamped to between 3 and 255 characters. 255 is the largest width
                // a sheet column accepts.
                sheet.setColumnWidth(c, (widthUnit / 100.0 * lebarPenuh).toInt().coerceIn(256 * 3, 256 * 255))
            }
        } else {
            // At least 4 columns are auto-sized, even for narrower reports.
            for (i in 0 until numCols.coerceAtLeast(4)) {
                // Any error while auto-sizing is ignored, so the column keeps its default width
                // and the export still finishes.
                try { sheet.autoSizeColumn(i) } catch (_: Throwable) {}
            }
        }

        // ── Print setup ──
        val paper = data.paper ?: ReportPaper.dariLandscape(data.landscape)
        sheet.printSetup.apply {
            this.paperSize = when (paper) {
                ReportPaper.A4_PORTRAIT, ReportPaper.A4_LANDSCAPE -> PrintSetup.A4_PAPERSIZE
                ReportPaper.LEGAL_PORTRAIT, ReportPaper.LEGAL_LANDSCAPE -> PrintSetup.LEGAL_PAPERSIZE
            }
            this.landscape = paper.landscape
            // Fit to page: muat satu lebar kertas
            setFitWidth(1)
            // A height of 0 lets the sheet run over as many pages as needed, while the width fits
            // one page.
            setFitHeight(0)  // 0 = no height limit
        }
        // Without fit-to-page enabled, the fit width and fit height settings are ignored.
        sheet.setFitToPage(true)

        // Repeat header row on each page + freeze first rows
        sheet.repeatingRows = CellRangeAddress.valueOf("A${baseRow + 1}:A${baseRow + 1}")
        // Freezes every row above the first data row, including the title, info lines and header.
        sheet.createFreezePane(0, baseRow + 1)

        // Auto break rows across pages
        sheet.autobreaks = true

        wb.use { FileOutputStream(outputPath).use { wb.write(it) } }
    }

    fun generateCsv(data: ListReportData, outputPath: String) {
        val sb = StringBuilder()
        // Title, subtitle and info lines are one-column rows, followed by a blank line before the
        // table.
        sb.appendLine(BarisCsv.kolom(listOf(data.title)))
        if (data.subtitle.isNotBlank()) sb.appendLine(BarisCsv.kolom(listOf(data.subtitle)))
        data.infoBlocks.forEach { sb.appendLine(BarisCsv.kolom(listOf(it))) }
        sb.appendLine()
        if (data.groups.isEmpty()) {
            if (data.headers.isNotEmpty()) sb.appendLine(BarisCsv.kolom(data.headers))
            // Cells are written with their headers, so values in number columns can be output in a
            // canonical form.
            data.rows.forEach { sb.appendLine(BarisCsv.kolomKanonik(it, data.headers)) }
            if (data.footers.isNotEmpty()) {
                sb.appendLine()
                // Each footer value goes on its own line with no header, unlike the row layout
                // used in XLSX and HTML.
                data.footers.forEach { sb.appendLine(BarisCsv.kolomKanonik(listOf(it), listOf(null))) }
            }
        } else {
            data.groups.forEach { g ->
                sb.appendLine()
                sb.appendLine(BarisCsv.kolom(g.headColumns))
                sb.appendLine(BarisCsv.kolomKanonik(g.headData, g.headColumns))
                sb.appendLine(BarisCsv.kolom(g.detailHeaders))
                g.detailRows.forEach { sb.appendLine(BarisCsv.kolomKanonik(it, g.detailHeaders)) }
                if (g.subtotalRow.isNotEmpty()) sb.appendLine(BarisCsv.kolomKanonik(g.subtotalRow, g.detailHeaders))
                // A fixed line of empty fields separates one group from the next.
                sb.appendLine(",,,,")
            }
            if (data.footers.isNotEmpty()) {
                sb.appendLine()
                data.footers.forEach { sb.appendLine(BarisCsv.kolomKanonik(listOf(it), listOf(null))) }
            }
        }
        // The whole CSV is built in memory and written in one call, replacing any existing file.
        File(outputPath).writeText(sb.toString())
    }

    private fun buildHtml(data: ListReportData): String = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/>\n")
        append("""<style>
@page{size:A4 landscape;margin:8mm;}
*{box-sizing:border-box;}
body{font-family:'Segoe UI',Arial,sans-serif;font-size:11pt;margin:0;padding:0;color:#222;}
.paper{background:white;max-width:100%;width:297mm;margin:8px auto;padding:4mm 6mm;box-shadow:0 2px 12px rgba(0,0,0,0.15);border-radius:2px;}.header h1{font-size:14pt;margin:0;color:#1a237e;}
.paper+.paper{page-break-before:always;margin-top:16px;}
.header{text-align:center;margin-bottom:6px;padding-bottom:3px;border-bottom:2px solid #1a237e;}
.header h1{font-size:12pt;margin:0;color:#1a237e;}
.header .info{font-size:5.5pt;color:#555;margin-top:2px;}
.header .alamat{font-size:5.5pt;color:#777;}
.subtitle{font-size:6pt;color:#777;text-align:center;margin-bottom:3px;}
.info-blocks{margin:4px auto 8px;display:flex;flex-wrap:wrap;gap:4px;justify-content:center;}
.info-chip{background:#eef3fb;border:1px solid #c9d6e8;border-radius:6px;padding:2px 8px;font-size:5.5pt;color:#2b3a5c;font-weight:600;}
table{width:100%;border-collapse:collapse;margin-bottom:2px;}
th,td{border:1px solid #bbb;padding:1.5px 2px;text-align:left;word-wrap:break-word;}
th{background:#e8eaf6;font-size:10pt;font-weight:bold;color:#1a237e;text-align:center;vertical-align:middle;}
td{font-size:11pt;}
tr:nth-child(even){background:#f9f9f9;}
.total-row td{font-weight:bold;background:#e8eaf6;color:#1a237e;}
.grand-total td{color:#222;font-weight:bold;font-size:6.5pt;}
.right{text-align:right;}
.center{text-align:center;}
.alamat{font-size:5pt;color:#777;}
.telp{font-size:5pt;color:#555;}
.footer{margin-top:8px;padding-top:3px;border-top:1px solid #ccc;font-size:5.5pt;color:#888;text-align:center;}
@media print{body{background:white;padding:0;}.paper{box-shadow:none;border-radius:0;margin:0;padding:8mm 10mm;width:auto;min-height:auto;}}
</style></head>
<body style="background:#e0e0e0;">""".trimIndent())
        append("\n")
        // header with company info
        val hasCompany = data.companyName.isNotBlank()
        // With a company name, the title moves into the header block below the company name.
        // Without one, the title itself becomes the heading.
        if (hasCompany) {
            append("<div class=\"paper\">")
            append("<div class=\"header\"><h1>${esc(data.companyName)}</h1>")
            if (data.companyAddress.isNotBlank()) append("<div class=\"info\">${esc(data.companyAddress)}</div>")
            if (data.companyPhone.isNotBlank()) append("<div class=\"info\">Telp: ${esc(data.companyPhone)}</div>")
            append("<div class=\"subtitle\" style=\"margin-top:4px;\">${esc(data.title)}</div>")
            if (data.subtitle.isNotBlank()) append("<div class=\"subtitle\">${esc(data.subtitle)}</div>")
            append("</div>")
        } else {
            append("<div class=\"paper\"><div class=\"header\"><h1>${esc(data.title)}</h1></div>")
            if (data.subtitle.isNotBlank()) append("<p class=\"subtitle\">${esc(data.subtitle)}</p>").append("\n")
        }
        // info blocks
        if (data.infoBlocks.isNotEmpty()) {
            append("<div class=\"info-blocks\">")
            data.infoBlocks.forEach { b -> append("<span class=\"info-chip\">${esc(b)}</span>") }
            append("</div>")
        }
        // ── group-based rendering ──
        if (data.groups.isNotEmpty()) {
            data.groups.forEach { g ->
                append("<div class=\"group-section\">")
                // baris kepala grup (satu baris, dipisah " | ")
                append("<div class=\"head-bar\">")
                // The group head is rendered as a single text line, with no columns.
                append(g.headData.joinToString(" | ") { esc(it) })
                append("</div>")
                // detail table
                append("<table class=\"detail-table\"><thead><tr>")
                g.detailHeaders.forEach { h -> append("<th>${esc(h)}</th>") }
                append("</tr></thead><tbody>")
                g.detailRows.forEach { row ->
                    append("<tr>")
                    row.forEach { v ->
                        val isNum = v.replace(".", "").replace(",", ".").toDoubleOrNull() != null
                        append(if (isNum) "<td class=\"text-right\">${esc(v)}</td>" else "<td>${esc(v)}</td>")
                    }
                    append("</tr>")
                }
                if (g.subtotalRow.isNotEmpty()) {
                    append("<tr class=\"total-row\">")
                    g.subtotalRow.forEach { v ->
                        val isNum = v.replace(".", "").replace(",", ".").toDoubleOrNull() != null
                        append(if (isNum) "<td class=\"text-right\">${esc(v)}</td>" else "<td>${esc(v)}</td>")
                    }
                    append("</tr>")
                }
                append("</tbody></table>")
                append("</div>")
            }
        } else {
        // table
        append("<table><thead><tr>").append("\n")
        // Column widths are emitted as given, for example "25%", only for columns that have an
        // entry.
        data.headers.forEachIndexed { i, h -> val w = data.columnWidths?.getOrNull(i); val wAttr = if (w!=null) " width=\"$w\"" else ""; append("<th$wAttr>${esc(h)}</th>") }
        append("</tr></thead><tbody>").append("\n")
        data.rows.forEach { row ->
            append("<tr>")
            row.forEach { v ->
                val isNum = v.replace(".", "").replace(",", ".").toDoubleOrNull() != null
                append(if (isNum) "<td class=\"text-right\">${esc(v)}</td>" else "<td>${esc(v)}</td>")
            }
            append("</tr>")
        }
        // footers
        if (data.footers.isNotEmpty()) {
            append("<tr class=\"total-row\">")
            data.footers.forEachIndexed { i, f ->
                val offset = if (data.headers.size > data.footers.size) data.headers.size - data.footers.size else 0
                val col = i + offset
                append(if (col == 0) "<td>${esc(f)}</td>" else "<td class=\"text-right\">${esc(f)}</td>")
            }
            append("</tr>")
        }
        append("</tbody></table>").append("\n")
        }
        append("<div class='footer'>KeikoPOS — Contoh Usaha Mandiri</div></div></body></html>").append("\n")
    }

    /**
     * The ampersand is escaped first. Otherwise the entities added by the later replacements would
     * be escaped a second time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // Gaya sel angka untuk sheet pajak: kolom uang dan nilai bulat pakai "#,##0",
    // nilai pecahan di kolom lain pakai format dengan desimal. Di-cache per (pola, bold).
    private fun gayaAngkaPajak(cache: MutableMap<String, XSSFCellStyle>, wb: XSSFWorkbook, fmt: XSSFDataFormat, fontBold: XSSFFont, header: String?, bold: Boolean, a: Double): XSSFCellStyle {
        val aLong = a.toLong()
        val hLow = header?.lowercase() ?: ""
        // Matching uses substrings of the lowercased header, so "Total DPP" or "subtotal" also
        // count as money columns. A null header never matches.
        val isCurrency = listOf("total","dpp","ppn","pph","sisa","bayar","dibayar","harga","jumlah","nilai","nominal","saldo","bruto","neto","hpp","biaya","potong","retur").any { hLow.contains(it) }
        val pola = when {
            isCurrency -> "#,##0"
            // Whole numbers get no decimals even in other columns. For example, 12.0 shows as
            // "12", while 12.5 keeps the decimal pattern.
            a == aLong.toDouble() -> "#,##0"
            else -> formatAngkaXlsx(a)  // bawa desimal
        }
        // Bold and normal cells need separate styles because the font is part of the cell style.
        val kunci = "$pola|$bold"
        return cache.getOrPut(kunci) {
            wb.createCellStyle().apply {
                dataFormat = fmt.getFormat(pola)
                if (bold) setFont(fontBold)
            }
        }
    }

    // ══ Filled cell helpers ══
    private fun gayaBaris(rowStyleMap: MutableMap<String, CellStyle>, rowStyleFor: (CellStyle, String) -> CellStyle, wb: XSSFWorkbook, style: String): CellStyle? =
        if (style.isBlank()) null else rowStyleMap.getOrPut(style.lowercase()) { rowStyleFor(wb.createCellStyle(), style) }

    // gaya sel angka per (format, bold, gaya-baris) — sel angka di dalam baris
    // berwarna (mis. subtotal) ikut warna barisnya dengan format angka sendiri.
    private fun gayaAngkaUntuk(rowNumStyleMap: MutableMap<String, CellStyle>, rowStyleFor: (CellStyle, String) -> CellStyle, wb: XSSFWorkbook, fmt: XSSFDataFormat, fontBold: XSSFFont, angkaFormat: String, bold: Boolean, gaya: String): CellStyle {
        // The row style is part of the key, so numbers inside coloured rows keep the row's fill as
        // well as their own number format.
        val key = "$angkaFormat|$bold|${gaya.lowercase()}"
        return rowNumStyleMap.getOrPut(key) {
            rowStyleFor(wb.createCellStyle(), gaya).apply {
                dataFormat = fmt.getFormat(angkaFormat)
                if (bold) setFont(fontBold)
            }
        }
    }

    private fun buatSel(r: Row, c: Int, v: String, s: CellStyle? = null): Cell = r.createCell(c).apply { setCellValue(v); s?.let { cellStyle = it } }

    private fun tulisSel(boldStyle: XSSFCellStyle, rowNumStyleMap: MutableMap<String, CellStyle>, rowStyleFor: (CellStyle, String) -> CellStyle, wb: XSSFWorkbook, fmt: XSSFDataFormat, fontBold: XSSFFont, rowStyleMap: MutableMap<String, CellStyle>, r: Row, c: Int, v: String, header: String?, bold: Boolean, gaya: String) {
        val a = SelAngkaLaporan.angka(v, header)
        if (a != null) {
            r.createCell(c).apply {
                setCellValue(a)
                cellStyle = gayaAngkaUntuk(rowNumStyleMap, rowStyleFor, wb, fmt, fontBold, formatAngkaXlsx(a), bold, gaya)
            }
        } else {
            // A named row style wins over bold for text cells. The plain bold style is used only
            // when the row has no style.
            val style = gayaBaris(rowStyleMap, rowStyleFor, wb, gaya) ?: if (bold) boldStyle else null
            buatSel(r, c, v, style)
        }
    }
}

/** Baris data layak ekspor: lebar sel = [lebar] dan gaya baris bukan "section". Bila
 *  [kolomUrutEkspor] diset dan semua baris tersisa punya kolom itu, baris diurut berdasar isi kolom
 *  tersebut (tanpa membedakan huruf besar/kecil); selain itu urutan asal dipertahankan. */
private fun ListReportData.bersihkan(
    baris: List<List<String>>,
    gaya: List<String>,
    lebar: Int,
): Pair<List<List<String>>, List<String>> {
    val pasangan = baris.indices
        .map { it to baris[it] }
        .filter { (i, sel) ->
            sel.size == lebar &&
                !(gaya.getOrNull(i)?.equals("section", ignoreCase = true) == true)
        }
    val kolom = kolomUrutEkspor
    // The width check guards sel[kolom] from going out of range; one short row disables sorting
    // for all rows.
    val diurut = if (kolom != null && pasangan.isNotEmpty() && pasangan.all { (_, sel) -> sel.size > kolom }) {
        // Urut berdasar kolom kunci (pengurutan stabil: urutan relatif baris dengan kunci sama tetap).
        pasangan.sortedBy { (_, sel) -> sel[kolom].lowercase() }
    } else {
        // Tanpa kunci, atau ada baris yang tidak punya kolom kunci → urutan asal saja.
        pasangan
    }
    // Styles follow their rows through the filter and sort via the original index; a missing style
    // becomes an empty string.
    return diurut.map { it.second } to diurut.map { (i, _) -> gaya.getOrNull(i).orEmpty() }
}

/**
 * Ratakan data laporan untuk ekspor datar: baris utama dan baris detail tiap grup dibersihkan lewat
 * [bersihkan] (buang baris seksi dan baris yang lebarnya tidak sama dengan header, lalu urut
 * berdasar [kolomUrutEkspor] bila memungkinkan). Laporan tanpa [ratakanSaatEkspor] dikembalikan
 * apa adanya.
 */
fun ListReportData.untukEksporDatar(): ListReportData {
    if (!ratakanSaatEkspor) return this
    val (barisBersih, gayaBersih) = bersihkan(rows, rowStyles, headers.size)
    val grupBersih = groups.map { g ->
        val (detail, gayaDetail) = bersihkan(g.detailRows, g.detailRowStyles, g.detailHeaders.size)
        g.copy(detailRows = detail, detailRowStyles = gayaDetail)
    }
    return copy(rows = barisBersih, rowStyles = gayaBersih, groups = grupBersih)
}

/** Kolom-kolom yang TIDAK PERNAH di-hoist sebagai konstanta, walau kebetulan seragam di
 *  data ini — selalu dirender sebagai kolom, bukan blok info judul. Lihat [hoistConstantColumns]. */
private val NEVER_HOIST_COLUMNS = setOf(
    "Barcode",
    "No Trx",
    "Tanggal",
    "Label Unit",
    "Nama Unit",
    "No. SPK",
    "Tgl Kirim",
)

/** Nilai sel bersifat numerik (boleh titik-ribuan & koma-desimal ID): "1.234", "1.234,56", "-3". */
private fun isNumericCell(v: String): Boolean =
    v.replace(".", "").replace(",", ".").toDoubleOrNull() != null

/**
 * Kolom yang nilainya **seragam di semua baris** DIPROMOSIKAN ke blok info header ("<Label>: <nilai>")
 * dan DIBUANG dari tabel (termasuk footer bila lebarnya sama dengan header, dan lebar kolom).
 *
 * Hanya di-hoist bila nilai seragam itu tidak kosong, bukan "-", dan bukan numerik; kolom di
 * [NEVER_HOIST_COLUMNS] selalu dikecualikan. Kalau SEMUA kolom bersifat konstanta (tak tersisa
 * kolom), transform di-skip.
 */
fun ListReportData.hoistConstantColumns(): ListReportData {
    if (rows.isEmpty() || headers.isEmpty()) return this
    val dropIdx = mutableListOf<Int>()
    val hoisted = mutableListOf<String>()
    for (ci in headers.indices) {
        val label = headers[ci]
        if (label in NEVER_HOIST_COLUMNS) continue
        // Short rows are skipped rather than counted, so a column can count as uniform even if
        // some rows lack it.
        val nilai = rows.mapNotNull { it.getOrNull(ci) }
        val seragam = nilai.distinct()
        // Numeric values are excluded so that amounts such as totals of a single row stay in the
        // table.
        if (seragam.size == 1 && seragam[0].isNotBlank() && seragam[0] != "-" && !isNumericCell(seragam[0])) {
            dropIdx.add(ci)
            hoisted.add("$label: ${seragam[0]}")
        }
    }
    if (dropIdx.isEmpty()) return this
    val drop = dropIdx.toSet()
    val newHeaders = headers.filterIndexed { i, _ -> i !in drop }
    // Checked after choosing columns but before building rows, so an all-constant report keeps its
    // table and no info blocks are added.
    if (newHeaders.isEmpty()) return this // laporan terdiri konstanta semua; biarkan utuh
    val newRows = rows.map { row -> row.filterIndexed { i, _ -> i !in drop } }
    // Footers are filtered only when they align one-to-one with the original headers; a footer of
    // another width would be shifted wrongly by index removal, so it is kept as is.
    val newFooters = if (footers.size == headers.size) footers.filterIndexed { i, _ -> i !in drop } else footers
    val newWidths = columnWidths?.filterIndexed { i, _ -> i !in drop }
    return copy(
        headers = newHeaders,
        rows = newRows,
        footers = newFooters,
        infoBlocks = this.infoBlocks + hoisted,
        columnWidths = newWidths,
    )
}

/** Kelompokkan baris berurutan yang bernilai sama di kolom [groupColIdx] jadi [ReportGroup]:
 *  nilai kepala diambil mulai [groupColIdx] sebanyak [headLabels], kolom detail mulai
 *  [detailColStart]. Laporan tanpa baris dikembalikan apa adanya. */
fun ListReportData.toGroupedReport(groupColIdx: Int = 0, headLabels: List<String> = listOf("Kode Barang", "Nama"), detailColStart: Int = groupColIdx + 1): ListReportData {
    if (rows.isEmpty()) return this
    val detailHeaders = headers.drop(detailColStart)
    val groups = java.util.ArrayList<ReportGroup>()
    var i = 0
    while (i < rows.size) {
        // Every row must have at least groupColIdx + 1 cells, otherwise indexing throws.
        val gKey = rows[i][groupColIdx]
        val gHeadValues = rows[i].drop(groupColIdx).take(headLabels.size)
        val detRows = ArrayList<List<String>>()
        val detStyles = ArrayList<String>()
        // Only consecutive rows with an equal key form one group; the same key appearing later
        // after a different key starts a new group, so input should already be sorted by that
        // column.
        while (i < rows.size && rows[i][groupColIdx] == gKey) {
            detRows += rows[i].drop(detailColStart)
            detStyles += rowStyles.getOrNull(i).orEmpty()
            i++
        }
        groups += ReportGroup(headLabels, gHeadValues, detailHeaders, detRows, detStyles)
    }
    return copy(groups = groups)
}

/** Sama [toGroupedReport] tapi kolom grup dicari dari [preferredGroupLabels]: kolom kunci = header
 *  pertama (menurut urutan [preferredGroupLabels]) yang ada di headers; label kepala = header
 *  berturut-turut mulai kolom itu selama namanya termasuk [preferredGroupLabels]. */
fun ListReportData.toGroupedReport(preferredGroupLabels: List<String>): ListReportData {
    if (rows.isEmpty()) return this
    val leftIdx = preferredGroupLabels.map { headers.indexOf(it) }.filter { it >= 0 }
    // Headers are looked up in the order of preferredGroupLabels, not column order, so the first
    // listed label found wins.
    val groupColIdx = leftIdx.firstOrNull() ?: return this // tanpa kolom grup → flat, tanpa crash
    val headLabels = mutableListOf<String>()
    for (ci in groupColIdx until headers.size) {
        val h = headers[ci]
        if (h !in preferredGroupLabels) break
        headLabels += h
    }
    // Never true here, because the key column's own header is always in preferredGroupLabels; it
    // guards the call against an empty label list.
    if (headLabels.isEmpty()) headLabels += headers[groupColIdx]
    return toGroupedReport(groupColIdx, headLabels)
}

/** Angka laporan ala Indonesia: titik = ribuan, koma = desimal. Integer → tanpa pecahan;
 *  pecahan ditampilkan maksimal 2 digit tanpa nol di belakang. Aman tanpa `String.format`.
 *  NaN/∞ → string kosong. */
fun formatReportNumber(value: Double): String {
    if (value.isNaN() || value.isInfinite()) return ""
    val negatif = value < 0
    // Rounding ke 2 desimal — `toString()` Double kadang bentuk eksponen (1.234E-5).
    val cents = Math.rint(abs(value) * 100.0).toLong()
    val intPart = cents / 100
    val frac = (cents % 100).toInt()
    // Reversing and chunking by 3 inserts the thousand dots from the right: 1234567 becomes
    // "1.234.567", and 12 stays "12".
    val intStr = intPart.toString().reversed().chunked(3).joinToString(".").reversed()
    // Padding before trimming keeps the tens digit: 5 cents gives "05", so ",05", while 50 cents
    // gives "50", then ",5".
    val fracStr = if (frac == 0) "" else "," + frac.toString().padStart(2, '0').trimEnd('0')
    // Rounding can leave both parts zero for a tiny negative value, e.g. -0.004 gives cents = 0,
    // so the sign check must come before the sign is prepended or "-0" would be returned.
    if (intPart == 0L && frac == 0) return "0" // jangan "-0"
    return (if (negatif) "-" else "") + intStr + fracStr
}
