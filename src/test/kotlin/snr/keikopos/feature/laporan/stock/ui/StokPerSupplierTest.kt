/*
 * Tests the stock-per-supplier view model and its purchase-order output against a database seeded
 * once for the whole class: two suppliers, three items, stock for two of them and one sale dated
 * today. Each test builds a fresh view model and waits for its first load. It then drives filters,
 * sort toggles, draft orders and PO edits, and checks displayRows and poItems. The last test also
 * renders the PO as thermal text and as an XLSX file, then reads both back.
 */
package snr.keikopos.feature.laporan.stock.ui

import java.io.File
import java.time.LocalDate
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.BeforeAll
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.shared.repository.RepositorySwitcher

class StokPerSupplierTest {
    companion object {
        private val dir = createTempDirectory("stokpo").toFile()

        /** Dua supplier; S1: Beras (stok 2, terjual 5 → order 3) dan Gula (stok 10, terjual 4); S2: Kopi (tanpa stok, terjual 1). */
        @BeforeAll
        @JvmStatic
        fun siapkan() {
            // Both properties are set before the database instance is first fetched in this class.
            System.setProperty("keikopos.db", File(dir, "keikopos.db").path)
            System.setProperty("keikopos.reportDir", File(dir, "laporan").path)
            // The sale is stamped with today's date, so it stays inside the default period on any
            // run day.
            val hariIni = LocalDate.now().toString()
            runBlocking {
                val db = KeikoDatabase.getInstance()
                db.execute("INSERT INTO t_supplier (kode, nama) VALUES ('S1', 'Sumber Jaya'), ('S2', 'Abadi')")
                db.execute(
                    "INSERT INTO t_barang (kode, nama, satuan, supplier, hpp, harga) VALUES " +
                        "('A01', 'Beras', 'KG', 'S1', 10000, 12000), ('A02', 'Gula', 'KG', 'S1', 8000, 9000), ('B01', 'Kopi', 'PCS', 'S2', 5000, 7000)",
                )
                // Kopi (B01) gets no stock row, so its whole sale of 1 becomes its order.
                db.execute("INSERT INTO t_stock (kode, lokasi, stok) VALUES ('A01', 'UTAMA', 2), ('A02', 'UTAMA', 10)")
                db.execute("INSERT INTO t_jual_head (no_trx, tanggal) VALUES ('J1', ?)", "$hariIni 10:00:00")
                db.execute("INSERT INTO t_jual_detail (no_trx, idx, kode_barang, qty) VALUES ('J1', 0, 'A01', 5), ('J1', 1, 'A02', 4), ('J1', 2, 'B01', 1)")
            }
        }
    }

    /** View model seperti yang dibuat layar, setelah data periode default (30 hari terakhir) termuat. */
    private fun vmTermuat(): StokPerSupplierViewModel {
        val vm = StokPerSupplierViewModel(RepositorySwitcher(), SessionManager.getInstance())
        // Polls every 20 ms for up to 20 s. It stops once rows exist or errorMsg is set, so a load
        // error returns instead of timing out.
        runBlocking { withTimeout(20_000) { while (vm.state.allRows.isEmpty() && vm.state.errorMsg == null) delay(20) } }
        return vm
    }

    private fun StokPerSupplierViewModel.kode() = state.displayRows.map { it.kode }

    @Test
    fun `cards show stock, sold and order, and filters, draft order and sorting change the list`() {
        val vm = vmTermuat()
        // Default: order terbesar dulu.
        assertEquals(listOf("A01", "B01", "A02"), vm.kode())
        val beras = vm.state.displayRows.first()
        // nilaiOrder 30000 is order 3 times hpp 10000, not the selling price 12000.
        assertEquals(listOf(2.0, 5.0, 3.0, 30000.0), listOf(beras.stok, beras.terjual, beras.order, beras.nilaiOrder))

        vm.onOnlyOrderChange(true)
        assertEquals(listOf("A01", "B01"), vm.kode())
        // Draft order diterapkan sebelum saringan "hanya yang ada order"; teks tak valid tidak mengubah baris.
        vm.onEditOrder("A02", "7")
        vm.onEditOrder("B01", "abc")
        // A02's draft of 7 now passes the only-order filter and leads. B01 keeps its computed
        // order of 1 because "abc" is not a number.
        assertEquals(listOf("A02", "A01", "B01"), vm.kode())
        // 7 × hpp 8000 = 56000.
        assertEquals(56000.0, vm.state.displayRows.first().nilaiOrder)

        vm.onCariNamaChange("kop")
        // "kop" matches "Kopi" despite the capital K.
        assertEquals(listOf("B01"), vm.kode())
        vm.onCariNamaChange("")
        vm.selectSupplierFromPicker("S1", "Sumber Jaya")
        // The supplier filter drops B01, while the only-order filter and A02's draft still apply.
        assertEquals(listOf("A02", "A01"), vm.kode())

        // The first toggle sorts by name ascending (Beras, Gula); the second reverses it.
        vm.toggleUrut(StokUrut.NAMA)
        assertEquals(listOf("A01", "A02"), vm.kode())
        vm.toggleUrut(StokUrut.NAMA)
        assertEquals(listOf("A02", "A01"), vm.kode())
        // Mengosongkan cari supplier melepas filter supplier.
        vm.onCariSupplierChange("")
        // Still sorted by name descending: Kopi, Gula, Beras.
        assertEquals(listOf("B01", "A02", "A01"), vm.kode())
    }

    @Test
    fun `PO add one, add all of the chosen supplier, edit qty, remove`() {
        val vm = vmTermuat()
        vm.tambahSemuaKePo()
        assertEquals("Pilih supplier dulu — PO hanya untuk 1 supplier", vm.state.poToast)
        assertTrue(vm.state.poItems.isEmpty())

        // A single add needs no selected supplier. Qty comes from the row's order of 3, price from
        // hpp 10000, and the supplier name from the row.
        vm.addToPo(vm.state.displayRows.first { it.kode == "A01" })
        assertEquals(listOf(PoItem("A01", "Beras", "KG", 3.0, 10000.0)), vm.state.poItems)
        assertEquals("Sumber Jaya", vm.state.poSupplierNama)

        // Tambah semua: hanya barang S1; A01 yang sudah ada tidak digandakan, Gula tanpa order dipesan sebanyak stoknya.
        vm.onSupplierChange("S1")
        vm.tambahSemuaKePo()
        assertEquals(listOf("A01" to 3.0, "A02" to 10.0), vm.state.poItems.map { it.kode to it.qty })
        assertEquals("1 barang ditambahkan, 1 sudah ada di PO (tidak digandakan)", vm.state.poToast)

        // The qty edit replaces Gula's 10 with 4.
        vm.onChangePoQty("A02", 4.0)
        vm.removeFromPo("A01")
        assertEquals(listOf(PoItem("A02", "Gula", "KG", 4.0, 8000.0)), vm.state.poItems)
    }

    @Test
    fun `thermal text and XLSX hold the PO lines`() {
        val vm = vmTermuat()
        // Adds A01 (order 3) and B01 (order 1); Gula has no order and is skipped.
        vm.state.displayRows.filter { it.order > 0 }.forEach(vm::addToPo)
        val s = vm.state

        val teks = buildPoThermal("Toko Maju", "PO-1", s.poSupplierNama, "2026-01-31", s.poItems).lines()
        // Every line must fit 48 characters.
        assertTrue(teks.all { it.length <= 48 })
        // (48 − 9) / 2 rounded down gives the 19 leading spaces before the 9-character store name.
        assertEquals(" ".repeat(19) + "Toko Maju", teks[1])
        assertEquals("Supplier: Sumber Jaya", teks[4])
        assertEquals("No Kode    Deskrip. Sat Qty      Harga    Jumlah", teks[6])
        // Amounts use dots as thousand separators.
        assertEquals(" 1 A01     Beras    KG     3    10.000    30.000", teks[7])
        assertEquals(" 2 B01     Kopi     PCS    1     5.000     5.000", teks[8])
        // 30.000 + 5.000.
        assertEquals("TOTAL     35.000", teks[11])

        val path = File(defaultReportDir, poExportFileName("PO-1")).path
        // The return value is the number of item rows written, here 2.
        assertEquals(2, exportPoToXlsx(s.poItems, s.poSupplierNama, "Toko Maju", "PO-1", path))
        XSSFWorkbook(path).use { wb ->
            val sh = wb.getSheetAt(0)
            assertEquals("PURCHASE ORDER #PO-1", sh.getRow(0).getCell(0).stringCellValue)
            assertEquals("Toko Maju  |  Supplier: Sumber Jaya", sh.getRow(1).getCell(0).stringCellValue)
            // Header is on row 3. Items fill rows 4 and 5, and the total sits on row 6.
            assertEquals(PoXlsxRows.header(), sh.getRow(3).map { it.stringCellValue })
            val r = sh.getRow(4)
            assertEquals(listOf("1", "A01", "Beras", "KG"), (0..3).map { r.getCell(it).stringCellValue })
            assertEquals(listOf(3.0, 10000.0, 30000.0), (4..6).map { r.getCell(it).numericCellValue })
            val t = sh.getRow(6)
            assertEquals(listOf("TOTAL", "2 item"), (1..2).map { t.getCell(it).stringCellValue })
            // Qty total 3 + 1 = 4 in column 4 and amount 35000 in column 6; the price column 5 has
            // no cell.
            assertEquals(listOf(4.0, 35000.0), listOf(4, 6).map { t.getCell(it).numericCellValue })
            assertNull(t.getCell(5))
        }
    }
}
