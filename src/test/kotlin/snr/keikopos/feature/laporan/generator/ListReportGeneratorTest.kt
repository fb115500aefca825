/*
 * Tests the list report generator against a real database file in a temporary directory. The
 * company row inserted at construction feeds the HTML company block, and one grouped
 * ListReportData is reused across formats. The HTML test checks escaping and group layout. The
 * XLSX tests reopen each written workbook with POI to check cell types, positions and fills, and
 * the CSV test reads its output as text. Indonesian-formatted numbers such as "1.234.567,5" go in
 * as strings; each export must turn them into real numbers while keeping identity numbers as text.
 */
package snr.keikopos.feature.laporan.generator

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.db.KeikoDatabase

class ListReportGeneratorTest {
    /**
     * Each test-class instance makes its own directory, and the database file and every exported
     * file are placed inside it.
     */
    private val dir = createTempDirectory("laporan").toFile()

    init {
        // The database path is set before the instance is fetched on the next lines. The company
        // name carries angle brackets so the HTML test can check escaping.
        System.setProperty("keikopos.db", File(dir, "keikopos.db").path)
        runBlocking {
            KeikoDatabase.getInstance().execute("INSERT INTO t_perusahaan (na_per, alamat, tlp) VALUES (?, ?, ?)", "Toko <Maju>", "Jl. Mawar 1", "0211")
        }
    }

    /**
     * One group with two detail rows and a subtotal, plus a grand total footer. The grouped XLSX
     * test reuses it through copy with explicit headers.
     */
    private val data = ListReportData(
        title = "Penjualan per Customer",
        subtitle = "Periode: 2026-01-01 s/d 2026-01-31",
        groups = listOf(
            ReportGroup(
                headColumns = listOf("Customer"), headData = listOf("Customer: Budi"),
                detailHeaders = listOf("No Nota", "Qty", "Total"),
                detailRows = listOf(listOf("J001", "2", "1.500.000"), listOf("J002", "1", "250.000")),
                subtotalRow = listOf("Subtotal", "3", "1.750.000"),
            ),
        ),
        footers = listOf("GRAND TOTAL", "3", "1.750.000"),
    )

    @Test
    fun `html shows groups, subtotal, footer and the company block from the database`() {
        val html = ListReportGenerator().buildHtmlString(data)
        // The company block comes from the row inserted above, with < and > written as entities.
        assertTrue("Toko &lt;Maju&gt;" in html && "Jl. Mawar 1" in html)
        // The head text is expected with its label part, up to and including the colon, in bold.
        assertTrue("<b>Customer:</b> Budi" in html)
        assertTrue("J002" in html && "1.750.000" in html && "GRAND TOTAL" in html)
    }

    @Test
    fun `xlsx holds the same cells, numbers as numbers`() {
        // A flat report with no groups: headers, one row and a footer.
        val flat = ListReportData(
            title = "Nilai Stok", headers = listOf("Kode", "Nama", "Nilai"),
            rows = listOf(listOf("B01", "Beras", "1.234.567,5")), footers = listOf("TOTAL", "1.234.567,5"),
        )
        val path = File(dir, "stok.xlsx").path
        ListReportGenerator().generateXlsx(flat, path)
        XSSFWorkbook(path).use { wb ->
            val s = wb.getSheetAt(0)
            // The title lands in the first row. The headers are expected two rows below it, with
            // the data row right after.
            assertEquals("Nilai Stok", s.getRow(0).getCell(0).stringCellValue)
            val header = s.getRow(2)
            assertEquals(listOf("Kode", "Nama", "Nilai"), (0..2).map { header.getCell(it).stringCellValue })
            val row = s.getRow(3)
            assertEquals("Beras", row.getCell(1).stringCellValue)
            // In 1.234.567,5 the dots are thousands separators and the comma is the decimal mark,
            // giving 1234567.5.
            assertEquals(1234567.5, row.getCell(2).numericCellValue)
            // The footer sits two rows below the single data row, leaving one row between them.
            assertEquals(1234567.5, s.getRow(5).getCell(2).numericCellValue)
        }
        // An identity number stays text, whatever its digits.
        val nik = File(dir, "nik.xlsx").path
        ListReportGenerator().generateXlsx(ListReportData(title = "Gaji", headers = listOf("NIK"), rows = listOf(listOf("9171010101010001"))), nik)
        XSSFWorkbook(nik).use { assertEquals("9171010101010001", it.getSheetAt(0).getRow(3).getCell(0).stringCellValue) }
        // A fraction below one is a number too.
        val pecahan = File(dir, "pecahan.xlsx").path
        ListReportGenerator().generateXlsx(ListReportData(title = "Stok", headers = listOf("Stok"), rows = listOf(listOf("0,5"))), pecahan)
        XSSFWorkbook(pecahan).use { assertEquals(0.5, it.getSheetAt(0).getRow(3).getCell(0).numericCellValue) }
    }

    @Test
    fun `xlsx fills only rows whose style has a colour`() {
        val path = File(dir, "gaya.xlsx").path
        // Styles pair with rows by position: section, an unrecognised name, then danger.
        ListReportGenerator().generateXlsx(ListReportData(title = "Mutasi", headers = listOf("Kode", "Stok"),
            rows = listOf(listOf("JENIS : KAIN", ""), listOf("B01", "2"), listOf("B02", "-1")), rowStyles = listOf("section", "lain", "danger")), path)
        XSSFWorkbook(path).use { wb ->
            val s = wb.getSheetAt(0)
            (3..4).forEach { r -> s.getRow(r).forEach { assertEquals(FillPatternType.NO_FILL, it.cellStyle.fillPattern) } }
            // Only the danger row gets a solid rose fill; section and lain stay unfilled.
            val merah = s.getRow(5).getCell(0).cellStyle
            assertEquals(FillPatternType.SOLID_FOREGROUND to IndexedColors.ROSE.index, merah.fillPattern to merah.fillForegroundColor)
        }
    }

    @Test
    fun `grouped xlsx puts the grand total under the detail columns, as the html does`() {
        val path = File(dir, "grup.xlsx").path
        // The headers list the group column first and then the three detail columns.
        ListReportGenerator().generateXlsx(data.copy(headers = listOf("Customer", "No Nota", "Qty", "Total")), path)
        XSSFWorkbook(path).use { wb ->
            val total = wb.getSheetAt(0).first { r -> r.getCell(0)?.toString() == "GRAND TOTAL" }
            // The third cell holds 1.750.000, converted to 1750000.0.
            assertEquals(1750000.0, total.getCell(2).numericCellValue)
        }
    }

    @Test
    fun `csv writes numbers in canonical form and quotes text with commas`() {
        val path = File(dir, "a.csv").path
        ListReportGenerator().generateCsv(
            ListReportData(title = "X", headers = listOf("Nama", "Total"), rows = listOf(listOf("Kopi, susu", "1.500,25"))), path,
        )
        // 1.500,25 is written as 1500.25. The comma inside the text forces quoting, so the value
        // stays one CSV field.
        assertTrue("\"Kopi, susu\",1500.25" in File(path).readText())
    }
}
