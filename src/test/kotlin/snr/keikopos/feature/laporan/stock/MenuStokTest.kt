/*
 * Checks the stock report menu and the stock movement aggregate on one data set covering purchase,
 * sale, sales return, transfer, opname, split and production in January 2026. Current stock is
 * stored directly in t_stock, and the movement reports work the opening stock back from it over
 * the period's movements. Tests load each report by title and filter by location, item or status.
 * They compare rows and footers, and the HTML and XLSX output.
 */
package snr.keikopos.feature.laporan.stock

import java.io.File
import java.time.LocalDate
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.IsianFilter
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ListReportGenerator

/**
 * Beras (B1) at G1: beli 100, jual 25, retur jual 2, transfer 10 to G2, opname -2 in January, jual 5 in
 * February → G1 60, G2 10. Gula (B2): jual 10, production material 3, split source 1 → 5. Kopi (B3):
 * production result 8, split result 4 → 12. Teh (B4): 7, sold only 10 days ago.
 */
class MenuStokTest {
    /**
     * One temp directory per instance holds the database and the exported XLSX.
     */
    private val dir = createTempDirectory("stok").toFile()
    private val jan = IsianFilter(dari = "2026-01-01", sampai = "2026-01-31")

    init {
        System.setProperty("keikopos.db", File(dir, "keikopos.db").path)
        // A sale dated ten days before today keeps Teh recently sold on any run date.
        val baru = LocalDate.now().minusDays(10).toString() + " 09:00:00"
        runBlocking {
            val db = KeikoDatabase.getInstance()
            listOf(
                "INSERT INTO t_perusahaan (na_per) VALUES ('Toko Uji')",
                "INSERT INTO t_jenis_produk (kode, nama) VALUES ('MKN', 'Makanan')",
                "INSERT INTO t_supplier (kode, nama) VALUES ('S1', 'Sumber Jaya')",
                "INSERT INTO t_barang (kode, nama, jenis, satuan, supplier, harga, hpp, status, stocked) VALUES " +
                    "('B1', 'Beras', 'MKN', 'KG', 'S1', 15000, 10000, 1, 1), ('B2', 'Gula', 'MKN', 'KG', 'S1', 20000, 12000, 1, 1), " +
                    "('B3', 'Kopi', 'MKN', 'PCS', NULL, 8000, 5000, 1, 1), ('B4', 'Teh', 'MKN', 'PCS', NULL, 5000, 3000, 1, 1)",
                "INSERT INTO t_stock (kode, lokasi, stok) VALUES ('B1', 'G1', 60), ('B1', 'G2', 10), ('B2', 'G1', 5), ('B3', 'G1', 12), ('B4', 'G1', 7)",
                "INSERT INTO t_barang_varian (kode_barang, nilai1, nilai2, stok) VALUES ('B1', 'Premium', '5kg', 20)",
                "INSERT INTO t_barang_batch (kode_barang, no_batch, lokasi, tgl_expired, stok) VALUES ('B2', 'BT1', 'G1', '2027-01-01', 5)",
                "INSERT INTO t_barang_multi_price (kode_barang, barcode, satuan, qty, harga) VALUES ('B1', '899001', 'KARUNG', 25, 350000)",
                "INSERT INTO t_barang_farmasi (kode_barang, kategori_obat, no_reg_bpom) VALUES ('B3', 'OBAT_BEBAS', 'POM123')",
                "INSERT INTO t_beli_head (no_trx, tanggal, nama_supplier) VALUES ('BL1', '2026-01-05 08:00:00', 'Sumber Jaya')",
                "INSERT INTO t_beli_detail (no_trx, kode_barang, lokasi, qty) VALUES ('BL1', 'B1', 'G1', 100)",
                "INSERT INTO t_jual_head (no_trx, tanggal) VALUES ('JL1', '2026-01-10 10:00:00'), ('JL2', '2026-02-03 10:00:00'), ('JL3', '$baru')",
                "INSERT INTO t_jual_detail (no_trx, kode_barang, lokasi, qty) VALUES ('JL1', 'B1', 'G1', 25), ('JL1', 'B2', 'G1', 10), " +
                    "('JL2', 'B1', 'G1', 5), ('JL3', 'B4', 'G1', 1)",
                "INSERT INTO t_retur_jual_head (no_trx, tanggal) VALUES ('RJ1', '2026-01-11 10:00:00')",
                "INSERT INTO t_retur_jual_detail (no_trx, kode_barang, lokasi, qty) VALUES ('RJ1', 'B1', 'G1', 2)",
                "INSERT INTO t_transfer_stock_head (no_trx, tanggal, lokasi_asal, lokasi_tujuan) VALUES ('TR1', '2026-01-12 10:00:00', 'G1', 'G2')",
                "INSERT INTO t_transfer_stock_detail (no_trx, kode_barang, qty) VALUES ('TR1', 'B1', 10)",
                "INSERT INTO t_stock_opname (no_trx, tanggal, kode_barang, nama_barang, lokasi, sebelum, sekarang, selisih, hpp) VALUES " +
                    "('OP1', '2026-01-15 10:00:00', 'B1', 'Beras', 'G1', 67, 65, -2, 10000)",
                "INSERT INTO t_pecah_stock_head (no_trx, tanggal, lokasi) VALUES ('PC1', '2026-01-18 10:00:00', 'G1')",
                "INSERT INTO t_pecah_stock_detail (no_trx, jenis, kode_barang, qty) VALUES ('PC1', 'SUMBER', 'B2', 1), ('PC1', 'HASIL', 'B3', 4)",
                "INSERT INTO t_production_material (no_spk, tanggal, kode_lokasi, kode_bahan, qty) VALUES ('SPK1', '2026-01-20 10:00:00', 'G1', 'B2', 3)",
                "INSERT INTO t_production_result (no_spk, tanggal, kode_lokasi, kode_produk, qty) VALUES ('SPK1', '2026-01-31 16:00:00', 'G1', 'B3', 8)",
            ).forEach { db.execute(it) }
        }
    }

    private fun menu(judul: String) = menuStok.first { it.judul == judul }
    private fun muat(judul: String, f: IsianFilter = jan) = menu(judul).muat!!(f)
    /**
     * Keeps the rows whose first cell is the item code, one per location where the report splits
     * them.
     */
    private fun baris(d: ListReportData, kode: String) = d.rows.filter { it.first() == kode }

    @Test
    fun `mutasi stok sums each item's movements, one row per item over all locations`() {
        // An empty status counts as active, as in the other stock reports.
        runBlocking { KeikoDatabase.getInstance().execute("UPDATE t_barang SET status = NULL WHERE kode = 'B4'") }
        val d = muat("Mutasi Stok")
        // Beras: masuk 100 + 2 + 10, keluar 25 + 10, awal = 70 - 112 + 35 (opname and February not counted back)
        assertEquals(listOf(listOf("B1", "Beras", "Premium / 5kg", "KG", "-7", "112", "35", "70")), baris(d, "B1"))
        // Kopi gets 8 from production plus 4 from the split, with an opening of 0.
        assertEquals(listOf("B3", "Kopi", "", "PCS", "0", "12", "0", "12"), baris(d, "B3").single())
        assertEquals(1, baris(d, "B4").size)
        // B4 has no January movement, so ADA_MUTASI drops it.
        assertTrue(baris(muat("Mutasi Stok", jan.copy(mutasiFilter = "ADA_MUTASI")), "B4").isEmpty())
        // At G2 only the transfer in counts.
        assertEquals(listOf("B1", "Beras", "Premium / 5kg", "KG", "0", "10", "0", "10"), baris(muat("Mutasi Stok", jan.copy(lokasi = "G2")), "B1").single())
    }

    @Test
    fun `mutasi stok detail puts every movement in its own column and the html under merged headers`() {
        val f = jan.copy(lokasi = "G1")
        val d = muat("Mutasi Stok Detail", f)
        assertEquals(17, d.headers.size)
        // At G1, Beras opens at 60 − 100 − 2 + 25 + 10 = −7, then shows buy 100, sale 25, return
        // 2, opname −2 and transfer out 10, closing at 60.
        assertEquals(listOf("B1", "Beras", "Premium / 5kg", "KG", "-7", "100", "25", "2", "0", "-2", "0", "10", "0", "0", "0", "0", "60"), baris(d, "B1").single())
        // Gula opens at 5 + 10 sold + 3 to production + 1 split = 19.
        assertEquals(listOf("B2", "Gula", "", "KG", "19", "0", "10", "0", "0", "0", "0", "0", "3", "0", "0", "1", "5"), baris(d, "B2").single())
        val html = menu("Mutasi Stok Detail").html!!(f)
        // The HTML carries the company name from t_perusahaan, a header cell spanning all 17
        // columns and a heading per product type.
        assertTrue("Toko Uji" in html && ">Pecah</th>" in html && "colspan=\"17\"" in html && "JENIS : MKN - Makanan" in html)
    }

    @Test
    fun `agregat per barang splits transfers by location and nets the opname`() = runBlocking {
        // Without a location the one transfer appears as both transfer in and transfer out, and
        // opname keeps the net −2.
        val semua = RepositoryHelper.sumberDataMutasiStok.agregatPerBarang("2026-01-01", "2026-01-31", null)
        assertEquals(mapOf("B1" to 10.0), semua.transferMasuk)
        assertEquals(mapOf("B1" to 10.0), semua.transferKeluar)
        assertEquals(mapOf("B1" to -2.0), semua.opname)
        assertEquals(mapOf("B1" to 2.0), semua.returJual)
        assertEquals(mapOf("B2" to 1.0), semua.pecahKeluar)
        assertEquals(mapOf("B3" to 4.0), semua.pecahMasuk)
        val g1 = RepositoryHelper.sumberDataMutasiStok.agregatPerBarang("2026-01-01", "2026-01-31", "G1")
        // At G1 only the outgoing side of TR1 remains.
        assertEquals(emptyMap<String, Double>(), g1.transferMasuk)
        assertEquals(mapOf("B1" to 10.0), g1.transferKeluar)
        // A range starting on the 13th misses TR1, dated the 12th.
        assertEquals(emptyMap<String, Double>(), RepositoryHelper.sumberDataMutasiStok.agregatPerBarang("2026-01-13", "2026-01-31", null).transferKeluar)
    }

    @Test
    fun `laporan stok groups items with their variants and batches and prints the sheet`() {
        val d = muat("Laporan Stok", jan.copy(lokasi = "G1"))
        val beras = d.groups.first { "Kode: B1" in it.headData }
        // The variant line carries its own stock of 20, and Gula's batch line adds expiry and
        // location.
        assertEquals(listOf("Varian: Premium / 5kg", "", "", "20"), beras.detailRows.single())
        assertEquals(listOf("Batch: BT1 (Exp: 2027-01-01)", "", "G1", "5"), d.groups.first { "Kode: B2" in it.headData }.detailRows.single())
        val html = menu("Laporan Stok").html!!(jan.copy(lokasi = "G1"))
        assertTrue("LAPORAN STOK" in html && "Beras" in html && "15.000" in html)
    }

    @Test
    fun `perhitungan stok shows the location column over several locations, blind sheet without stock`() {
        val d = muat("Perhitungan Stok")
        assertEquals(listOf("Kode", "Nama", "Satuan", "LOK", "Stok", "Stok Fisik", "Selisih"), d.headers)
        // Over several locations each item gets a row per location, with blank count and
        // difference cells to fill in.
        assertEquals(listOf(listOf("B1", "Beras", "KG", "G1", "60", "", ""), listOf("B1", "Beras", "KG", "G2", "10", "", "")), baris(d, "B1"))
        val buta = jan.copy(hideStokSistem = true)
        // hideStokSistem drops the Stok and Selisih columns.
        assertEquals(listOf("Kode", "Nama", "Satuan", "LOK", "Stok Fisik"), muat("Perhitungan Stok", buta).headers)
        val html = menu("Perhitungan Stok").html!!(buta)
        assertTrue("LEMBAR HITUNG STOK" in html && "Beras" in html && ">LOK<" in html)
    }

    @Test
    fun `nilai stok totals stock and hpp times stock`() {
        val d = muat("Nilai Stok")
        assertEquals(listOf("B1", "Beras", "KG", "60", "10.000", "600.000"), baris(d, "B1").first())
        // Stock over all locations is 60 + 10 + 5 + 12 + 7 = 94, and value is 700.000 + 60.000 +
        // 60.000 + 21.000 = 841.000.
        assertEquals(listOf("TOTAL", "", " ", "94", "", "841.000"), d.footers)
    }

    @Test
    fun `opname lists book, counted and difference with their values`() {
        val d = muat("Opname")
        // Book and counted values are 67 and 65 times HPP 10.000, a difference of −20.000.
        assertEquals(listOf("2026-01-15 10:00:00", "OP1", "B1", "Beras", "67", "65", "-2", "10.000", "670.000", "650.000", "-20.000"), d.rows.single())
    }

    @Test
    fun `stok per supplier orders what sold beyond the stock`() {
        val d = muat("Stok per Supplier")
        val s1 = d.groups.first { it.headData.first() == "Sumber Jaya" }
        // Gula sold 10 against 5 in stock, so 5 are ordered at HPP 12.000 = 60.000.
        assertEquals(listOf("B2", "Gula", "KG", "5", "60.000", "12.000", "10", "5", "60.000"), s1.detailRows.first { it.first() == "B2" })
        // 35 is January's sales of the supplier's items: Beras 25 + Gula 10.
        assertEquals(listOf("", "TOTAL Sumber Jaya", "", "5", "60.000", "", "35", "", "760.000"), s1.subtotalRow)
        assertTrue("Stok per Supplier" in ListReportGenerator().buildHtmlString(d))
    }

    @Test
    fun `order quantity covers the sales beyond the stock, negative stock included`() {
        assertEquals(0.0, hitungOrderSupplier(25.0, 70.0))
        assertEquals(5.0, hitungOrderSupplier(10.0, 5.0))
        // Negative stock adds to the order, so 5 sold − (−2) = 7. When stock covers sales the
        // order is 0.
        assertEquals(7.0, hitungOrderSupplier(5.0, -2.0))
        val baris = loadStokPerSupplierData("2026-01-01", "2026-01-31").first.first { it.kode == "B2" }
        assertEquals(5.0, baris.order)
        assertEquals(60000.0, baris.nilaiOrder)
    }

    @Test
    fun `barang tidak bergerak lists items unsold longer than the minimum, never sold first`() {
        val d = muat("Barang Tidak Bergerak", IsianFilter(minAge = "30"))
        // With at least 30 days, Teh, sold ten days ago, drops out. Kopi was never sold and comes
        // first, and Beras shows once per location.
        assertEquals(listOf("B3", "B2", "B1", "B1"), d.rows.map { it.first() })
        assertEquals("Belum pernah", d.rows.first()[7])
        assertEquals("danger", d.rowStyles.first())
        // The value is 60.000 for Kopi + 60.000 for Gula + 700.000 for Beras = 820.000.
        assertEquals(listOf("", "TOTAL", "", "", "", "", "820.000", "", ""), d.footers)
    }

    @Test
    fun `kartu stok runs the balance from the opening stock over the period's movements`() {
        val d = muat("Kartu Stok", jan.copy(barang = "B1", lokasi = "G1"))
        // The opening at G1 on 1 January is 0, followed by +100, −25, +2, −10 and −2.
        assertEquals(listOf("100", "75", "77", "67", "65"), d.rows.map { it.last() })
        assertEquals(listOf("BELI", "JUAL", "RETUR JUAL", "TRANSFER KELUAR", "OPNAME"), d.rows.map { it[2] })
        // In is 100 + 2, and out is 25 + 10 + 2 with the negative opname counted as out, closing
        // at 65.
        assertEquals(listOf("", "", "TOTAL", "", "102", "37", "65"), d.footers)
        // From mid-period the opening stock is worked back from today's stock: 60 + 5 + 2 + 10 - 2.
        val html = menu("Kartu Stok").html!!(IsianFilter(dari = "2026-01-11", sampai = "2026-01-31", barang = "B1", lokasi = "G1"))
        assertTrue("<b>Stok Awal:</b> 75" in html && "Beras" in html)
        // Without a location the card also shows the transfer's arrival at G2.
        assertTrue("TRANSFER MASUK" in muat("Kartu Stok", jan.copy(barang = "B1")).rows.map { it[2] })
        // With no item chosen the card refuses to load.
        assertFailsWith<IllegalArgumentException> { muat("Kartu Stok") }
    }

    @Test
    fun `daftar produk shows products with their tier prices and pharmacy data, exports xlsx`() {
        val html = menu("Daftar Produk").html!!(IsianFilter())
        assertTrue("Beras" in html && "899001" in html && "POM123" in html)
        val path = File(dir, "produk.xlsx").path
        menu("Daftar Produk").xlsx!!(IsianFilter(), path)
        XSSFWorkbook(path).use { wb ->
            val beras = (0..wb.getSheetAt(0).lastRowNum).mapNotNull { wb.getSheetAt(0).getRow(it) }.first { it.getCell(0)?.toString() == "B1" }
            // Column 6 holds total stock over all locations: 60 + 10.
            assertEquals(70.0, beras.getCell(6).numericCellValue)
        }
    }
}
