/*
 * Drives CustomReportViewModel through the builder steps against a temp database of three January
 * 2026 sales. It covers previewing, saving, reloading, editing, soft-deleting, name checks, id
 * numbering, and adding and removing joined sources. desainPenjualan holds the shared design
 * steps; state changes happen in call order, and simpan and the preview read the state as it then
 * stands.
 */
package snr.keikopos.feature.laporan.custom.ui

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.CustomReportEntity
import snr.keikopos.feature.laporan.daftarMenuLaporan
import snr.keikopos.util.DateTimeUtils

class CustomReportViewModelTest {
    private val dir = createTempDirectory("custom").toFile()
    private val db: KeikoDatabase
    /**
     * Today as yyMMdd, e.g. "2026-01-05" becomes "260105", the date part of template ids.
     */
    private val tgl = DateTimeUtils.currentDateString.substring(2).replace("-", "")

    init {
        System.setProperty("keikopos.db", File(dir, "keikopos.db").path)
        System.setProperty("keikopos.reportDir", File(dir, "laporan").path)
        // Terminal used in the template ids below.
        System.setProperty("keikopos.terminal", "T1X")
        db = KeikoDatabase.getInstance()
        runBlocking {
            // Three sales heads: J1 and J2 for Budi, J3 for Ani.
            for ((noTrx, tanggal, customer) in listOf(Triple("J1", "2026-01-05", "Budi"), Triple("J2", "2026-01-06", "Budi"), Triple("J3", "2026-01-07", "Ani"))) {
                db.execute("INSERT INTO t_jual_head (no_trx, tanggal, nama_customer, total, user_id) VALUES (?, ?, ?, 0, 'kasir')", noTrx, "$tanggal 10:00:00", customer)
            }
            // One line each: Kopi 20.000, Teh 15.000 and Kopi Luwak 30.000. Only B1 gets an item
            // master row, so B2 and B9 have no match.
            for ((noTrx, kode, nama, sub) in listOf(listOf("J1", "B1", "Kopi", 20000.0), listOf("J2", "B2", "Teh", 15000.0), listOf("J3", "B9", "Kopi Luwak", 30000.0))) {
                db.execute(
                    "INSERT INTO t_jual_detail (no_trx, idx, tanggal, kode_barang, nama_barang, qty, sub_total) VALUES (?, 1, ?, ?, ?, 1, ?)",
                    noTrx, "2026-01-05 10:00:00", kode, nama, sub,
                )
            }
            db.execute("INSERT INTO t_barang (kode, nama, is_deleted) VALUES ('B1', 'Kopi Arabika', 0)")
        }
    }

    @Test
    fun `the reports menu opens the builder`() {
        val m = daftarMenuLaporan.single { it.judul == "Custom Report Builder" }
        assertEquals("Custom", m.grup)
        // The menu entry's layar builds the builder screen binding.
        assertTrue(m.layar!!() is CustomReportFullScreenBinding)
    }

    /** Dataset penjualan, dua kolom (SUM), filter barang, grup customer, Januari 2026. */
    private fun desainPenjualan(vm: CustomReportViewModel, nama: String) {
        // Each lanjut moves one step on; after four the design sits at step 5.
        vm.pilihDataset("PenjualanBaris")
        vm.ubahNama(nama)
        vm.lanjut()
        vm.tambahKolomDipilih("namaCustomer")
        vm.tambahKolomDipilih("subTotal")
        vm.ubahAgregasiKolom("subTotal", "SUM")
        vm.lanjut()
        vm.ubahPeriodeDari("2026-01-01")
        vm.ubahPeriodeSampai("2026-01-31")
        vm.tambahFilterDipilih("namaBarang")
        vm.ubahFilterOpKolom("namaBarang", "contains")
        vm.ubahFilterNilaiKolom("namaBarang", "Kopi")
        vm.lanjut()
        vm.toggleGrupKolom("namaCustomer")
        vm.lanjut()
    }

    @Test
    fun `build, preview, save, list, reload, change, save again and delete a sales report`() = runBlocking {
        val vm = CustomReportViewModel()
        desainPenjualan(vm, "Penjualan Kopi")
        assertEquals(5, vm.state.langkah)
        // The draft entity only carries the name and dataset for an unsaved design. The "Kopi"
        // filter keeps Budi's 20.000 and Ani's 30.000 and drops the 15.000 Teh line.
        val draf = File(assertNotNull(vm.htmlPratinjau(CustomReportEntity("draft", "Penjualan Kopi", "PenjualanBaris", ""), specDari(vm.state)))).readText()
        assertTrue("Budi" in draf && "Ani" in draf && "30.000" in draf && "15.000" !in draf)

        assertTrue(vm.simpan(), vm.galat.toString())
        vm.muatDaftar()
        val t = vm.daftar.single()
        // The first template today gets counter 0001.
        assertEquals("CRT1${tgl}0001", t.id)
        // The saved columns hold neither the item name nor J3's number.
        assertTrue("Kopi Luwak" !in File(assertNotNull(vm.htmlPratinjau(t))).readText())

        vm.muatTemplate(t)
        assertEquals(listOf("namaCustomer", "subTotal"), vm.state.kolom.map { it.key })
        assertEquals("Kopi", vm.state.filterKolom.single().nilai)
        vm.tambahKolomDipilih("noTrx")
        vm.ubahNama("Penjualan Kopi Januari")
        vm.pindahLangkah(5)
        // Saving an edited template updates the same id rather than adding a row.
        assertTrue(vm.simpan(), vm.galat.toString())
        vm.muatDaftar()
        val t2 = vm.daftar.single()
        assertEquals(t.id to "Penjualan Kopi Januari", t2.id to t2.nama)
        assertTrue("J3" in File(assertNotNull(vm.htmlPratinjau(t2))).readText())

        vm.hapusTemplate(t2)
        assertEquals(emptyList(), vm.daftar)
        // The deleted template leaves the list but stays in the table with isDeleted 1.
        assertEquals(1, DatabaseHelper.database.customReportDao().selectAfter(0).single().isDeleted)
    }

    @Test
    fun `saving needs a name that no other template uses`() = runBlocking {
        val vm = CustomReportViewModel()
        desainPenjualan(vm, "  ")
        // A name of only spaces fails with NAMA_KOSONG and nothing is stored.
        assertFalse(vm.simpan())
        assertEquals(listOf("NAMA_KOSONG"), vm.galat.map { it.kode })
        assertEquals(emptyList(), DatabaseHelper.database.customReportDao().selectAfter(0))

        vm.ubahNama("Kopi")
        assertTrue(vm.simpan())
        val lain = CustomReportViewModel()
        desainPenjualan(lain, "kopi")
        assertFalse(lain.simpan())
        // "kopi" clashes with the saved "Kopi", so the name check ignores case.
        assertEquals(listOf("NAMA_BENTROK"), lain.galat.map { it.kode })
    }

    @Test
    fun `template ids count on per terminal and day, and deleting is soft`() = runBlocking {
        db.execute(
            "INSERT INTO t_custom_report (id, nama, dataset_id, spec_json, publik, user_id, created, modified, row_version) " +
                "VALUES (?, 'Lama', 'PenjualanBaris', '{}', 1, 'orang', '2026-01-01 08:00:00', '2026-01-01 08:00:00', 5)",
            "CRT1${tgl}0041",
        )
        val vm = CustomReportViewModel()
        desainPenjualan(vm, "Baru")
        assertTrue(vm.simpan())
        vm.muatDaftar()
        // The next id continues at 0042, and the list shows the newer id first.
        assertEquals(listOf("CRT1${tgl}0042", "CRT1${tgl}0041"), vm.daftar.map { it.id })

        val lama = vm.daftar.first { it.nama == "Lama" }
        vm.hapusTemplate(lama)
        assertEquals(listOf("Baru"), vm.daftar.map { it.nama })
        val baris = DatabaseHelper.database.customReportDao().selectAfter(0).first { it.id == lama.id }
        assertTrue(baris.isDeleted == 1 && baris.rowVersion > 5)
        // Once the row is deleted, a second hapus with version 9 changes no row.
        assertEquals(0, DatabaseHelper.database.customReportDao().hapus(lama.id, 9))
        assertEquals(null, RepositoryHelper.customReportRepository.getTemplate(lama.id))
    }

    @Test
    fun `a join of sales lines with the item master previews the joined rows`() = runBlocking {
        val vm = CustomReportViewModel()
        vm.pilihDataset("PenjualanBaris")
        vm.ubahNama("Gabung")
        vm.tambahSumber("MasterBarang")
        val anak = vm.state.sumber[1]
        assertEquals(listOf("a", "b"), vm.state.sumber.map { it.alias })
        // The new source gets alias b under a, linked kodeBarang to kode, the pair saranLink
        // suggests.
        assertEquals(Triple("a", "kodeBarang", "kode"), Triple(anak.induk, anak.kunciInduk, anak.kunci))
        vm.tambahKolomDipilih("a.noTrx")
        vm.tambahKolomDipilih("b.nama")
        vm.ubahPeriodeDari("2026-01-01")
        vm.ubahPeriodeSampai("2026-01-31")
        val html = File(assertNotNull(vm.htmlPratinjau(CustomReportEntity("draft", "Gabung", "PenjualanBaris", ""), specDari(vm.state)), vm.galat.toString())).readText()
        // J1 joins B1's "Kopi Arabika"; J3's unmatched B9 still shows.
        assertTrue("Kopi Arabika" in html && "J3" in html)

        vm.hapusSumber("b")
        assertEquals(emptyList(), vm.state.sumber)
        // With the child gone the join ends, b.nama is dropped and a.noTrx becomes plain noTrx.
        assertEquals(listOf("noTrx"), vm.state.kolom.map { it.key })
    }

    @Test
    fun `removing the root of a two-source join leaves the other source as a plain dataset`() {
        val vm = CustomReportViewModel()
        vm.pilihDataset("PenjualanBaris")
        vm.tambahSumber("MasterBarang")
        vm.tambahKolomDipilih("a.noTrx")
        vm.tambahKolomDipilih("b.nama")
        vm.hapusSumber("a")
        assertEquals(Triple("MasterBarang", emptyList(), listOf("nama")), Triple(vm.state.datasetId, vm.state.sumber, vm.state.kolom.map { it.key }))
        // MasterBarang becomes the dataset and b.nama becomes nama; the period key is cleared.
        assertEquals("", vm.state.periode.key)
    }
}
