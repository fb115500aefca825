package snr.keikopos.feature.laporan.stock.ui

import java.io.File
import java.io.FileOutputStream
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Ekspor daftar Purchase Order ke file .xlsx (Apache POI - JVM only).
 * Menulis ke [outputPath]. Mengembalikan jumlah item yang ditulis.
 */
fun exportPoToXlsx(
    items: List<PoItem>,
    supplierNama: String,
    companyNama: String,
    poNumber: String,
    outputPath: String,
): Int {
    val wb = XSSFWorkbook()
    val sheet = wb.createSheet("Purchase Order")

    val titleStyle = wb.createCellStyle().apply {
        setFont(wb.createFont().apply { bold = true; fontHeightInPoints = 14 })
    }
    val headerStyle = wb.createCellStyle().apply {
        fillForegroundColor = IndexedColors.DARK_BLUE.index
        fillPattern = FillPatternType.SOLID_FOREGROUND
        setFont(wb.createFont().apply { color = IndexedColors.WHITE.index; bold = true })
    }
    // Gaya kolom angka (cell NUMERIC). Cache by (pattern, boldness)
    // supaya gaya unik dibuat sekali.
    val gayaCache = mutableMapOf<Pair<String, Boolean>, XSSFCellStyle>()
    fun gayaUntuk(v: Double, bold: Boolean): XSSFCellStyle =
        gayaCache.getOrPut(formatAngkaXlsx(v) to bold) {
            wb.createCellStyle().apply {
                dataFormat = wb.createDataFormat().getFormat(formatAngkaXlsx(v))
                if (bold) setFont(wb.createFont().apply { this.bold = true })
            }
        }
    fun tulisBaris(rowIdx: Int, b: PoXlsxRows.Baris) {
        val row = sheet.createRow(rowIdx)
        // Empty labels create no cell, which leaves the column blank instead of an empty string
        // cell.
        b.teks.forEachIndexed { i, t -> if (t.isNotEmpty()) row.createCell(i).setCellValue(t) }
        b.angka.forEach { (col, v) ->
            row.createCell(col).apply {
                setCellValue(v)
                setCellStyle(gayaUntuk(v, bold = false))
            }
        }
    }

    // Baris 0–1: judul + info perusahaan & supplier
    sheet.createRow(0).createCell(0).apply {
        setCellValue("PURCHASE ORDER #" + poNumber)
        setCellStyle(titleStyle)
    }
    // The title spans columns 0–6, which should match the header width from PoXlsxRows.header().
    sheet.addMergedRegion(CellRangeAddress(0, 0, 0, 6))
    sheet.createRow(1).createCell(0).setCellValue(
        (companyNama.ifBlank { "-" }) + "  |  Supplier: " + (supplierNama.ifBlank { "-" }),
    )

    // Baris 2: kosong · Baris 3: header tabel
    val headerRow = sheet.createRow(PoXlsxRows.HEADER_ROW)
    PoXlsxRows.header().forEachIndexed { i, h ->
        headerRow.createCell(i).apply { setCellValue(h); setCellStyle(headerStyle) }
    }

    // Baris 4+: item (label teks + angka)
    items.forEachIndexed { idx, it ->
        tulisBaris(4 + idx, PoXlsxRows.item(idx + 1, it))
    }

    // Baris total
    if (items.isNotEmpty()) {
        // The total row sits directly below the last item, e.g. 3 items fill rows 4–6 and the
        // total goes in row 7.
        val r = 4 + items.size
        val b = PoXlsxRows.total(items)
        val totalRow = sheet.createRow(r)
        b.teks.forEachIndexed { i, t -> if (t.isNotEmpty()) totalRow.createCell(i).setCellValue(t) }
        b.angka.forEach { (col, v) ->
            totalRow.createCell(col).apply {
                setCellValue(v)
                setCellStyle(gayaUntuk(v, bold = true))
            }
        }
    }

    // Creates the missing parent folders; a bare file name has no parent, so nothing is created.
    File(outputPath).parentFile?.mkdirs()
    // The stream is closed by use before the workbook; both close even if write throws.
    wb.use { FileOutputStream(outputPath).use { wb.write(it) } }

    return items.size
}
