/*
 * Opens the database in a fresh temp file, seeds it once with accounts, journals and payroll rows,
 * and checks each menuAkuntansi report for March 2024 cell by cell. Several tests also call the
 * journal repository directly to check that reports agree with one another: the balance sheet
 * balances, cash flow ends at the cash accounts, and equity matches the profit. PER_CLASS makes
 * JUnit build one instance for the class, so the init block seeds only once and every test reads
 * the same rows; no test writes to them.
 */
package snr.keikopos.feature.laporan.akuntasi

import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.TestInstance
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.IsianFilter
import snr.keikopos.feature.laporan.generator.ListReportData

/**
 * A small chart of accounts; February: capital 10 jt, a purchase and a sale; March: capital 5 jt
 * to the bank, a purchase on credit, a sale with its cost, an expense, a payment to the supplier,
 * equipment bought with cash and one deleted journal; a payroll run for March.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MenuAkuntansiTest {
    /**
     * Queried directly to cross-check the rendered reports against the raw figures.
     */
    private val repo = RepositoryHelper.jurnalRepository
    /**
     * Default filter of muat; February's journals feed the opening balances and the last-month
     * comparison.
     */
    private val maret = IsianFilter(dari = "2024-03-01", sampai = "2024-03-31")

    init {
        // Set before the first KeikoDatabase.getInstance call below; every expected figure assumes
        // the database starts empty.
        System.setProperty("keikopos.db", createTempFile("akuntansi", ".db").toString())
        runBlocking {
            val db = KeikoDatabase.getInstance()
            // Columns in table order: code, name, category, group, header and a tag. The cash flow
            // test sums the accounts whose header is "Kas & Bank", which here are Kas and Bank.
            listOf(
                listOf("1101", "Kas", "AKTIVA", "Aktiva Lancar", "Kas & Bank", "KAS"),
                listOf("1102", "Bank", "AKTIVA", "Aktiva Lancar", "Kas & Bank", "KAS"),
                listOf("1301", "Persediaan", "AKTIVA", "Aktiva Lancar", "Persediaan", ""),
                listOf("1501", "Peralatan", "AKTIVA", "Aktiva Tetap", "Peralatan", "INVESTASI"),
                listOf("2101", "Hutang Usaha", "PASSIVA", "Kewajiban", "Hutang Lancar", ""),
                listOf("3101", "Modal Disetor", "PASSIVA", "Modal", "Modal", "MODAL"),
                listOf("4101", "Penjualan", "PENDAPATAN", "Pendapatan", "Penjualan", ""),
                listOf("5101", "Harga Pokok Penjualan", "HPP", "HPP", "HPP", ""),
                listOf("6101", "Biaya Listrik", "BIAYA", "Biaya", "Biaya Umum", ""),
            ).forEach { db.execute("INSERT INTO t_akun VALUES (?, ?, ?, ?, ?, ?)", *it.toTypedArray()) }
            // Journal ids count up from 1 in call order and the note number is JU-id. So the March
            // sale is JU-6, the expense JU-7 and the equipment JU-9, as the ledger test expects.
            var id = 0
            // Each pair is an account and a signed amount: positive goes to debet and negative to
            // kredit. For example, "3101" to -10e6 stores debet 0 and kredit 10.000.000. hapus
            // sets is_deleted.
            suspend fun jurnal(tgl: String, ket: String, vararg baris: Pair<String, Double>, hapus: Int = 0) {
                id++
                db.execute("INSERT INTO t_jurnal_head (id, no_trx, tanggal, jenis_trx, keterangan, is_deleted) VALUES (?, ?, ?, 'Umum', ?, ?)",
                    id, "JU-$id", "$tgl 10:00:00", ket, hapus)
                baris.forEachIndexed { i, (akun, n) ->
                    db.execute("INSERT INTO t_jurnal_detail (head_id, idx, kode_akun, debet, kredit) VALUES (?, ?, ?, ?, ?)",
                        id, i, akun, maxOf(n, 0.0), maxOf(-n, 0.0))
                }
            }
            // Each journal's amounts sum to zero, so debet equals kredit. By the end of February
            // Kas holds 10.000.000 − 1.000.000 + 1.500.000 = 10.500.000, and the profit is
            // 500.000.
            jurnal("2024-02-01", "Setoran modal", "1101" to 10e6, "3101" to -10e6)
            jurnal("2024-02-02", "Pembelian", "1301" to 1e6, "1101" to -1e6)
            jurnal("2024-02-10", "Penjualan", "1101" to 1.5e6, "4101" to -1.5e6, "5101" to 1e6, "1301" to -1e6)
            jurnal("2024-03-01", "Setoran modal", "1102" to 5e6, "3101" to -5e6)
            jurnal("2024-03-05", "Pembelian kredit", "1301" to 4e6, "2101" to -4e6)
            jurnal("2024-03-10", "Penjualan", "1101" to 3e6, "4101" to -3e6, "5101" to 1.8e6, "1301" to -1.8e6)
            jurnal("2024-03-15", "Listrik", "6101" to 5e5, "1101" to -5e5)
            jurnal("2024-03-20", "Bayar hutang", "2101" to 2e6, "1102" to -2e6)
            jurnal("2024-03-25", "Beli peralatan", "1501" to 1e6, "1101" to -1e6)
            // Deleted journal with an odd 999, so any report that counted deleted journals would
            // show a figure that does not match.
            jurnal("2024-03-26", "Batal", "1101" to 999.0, "4101" to -999.0, hapus = 1)
            // Company name printed in the Jurnal Umum HTML and the Bukti Potong title.
            db.execute("INSERT INTO t_perusahaan (na_per) VALUES ('Toko Maju')")
            db.execute("INSERT INTO t_gaji_head VALUES ('GJ-03', '2024-03')")
            // Neto is bruto + tunjangan − potongan − pph21; for Budi, 5.000.000 + 500.000 −
            // 100.000 − 120.000 = 5.280.000.
            val gaji = "INSERT INTO t_gaji_detail (no_trx, karyawan_id, nama_karyawan, bruto, tunjangan, potongan, pph21, neto, dibayar, tanggal, is_deleted) VALUES ('GJ-03', ?, ?, ?, ?, ?, ?, ?, ?, '2024-03-31', ?)"
            db.execute(gaji, "K1", "Budi", 5e6, 5e5, 1e5, 1.2e5, 5.28e6, 5e6, 0)
            db.execute(gaji, "K2", "Ani", 4e6, 0.0, 0.0, 0.0, 4e6, 4e6, 0)
            // Deleted row with 900.000 pph21; the payroll totals below leave it out.
            db.execute(gaji, "K3", "Hapus", 9e6, 0.0, 0.0, 9e5, 8.1e6, 0.0, 1)
        }
    }

    /**
     * Runs the loader of the one menu entry titled judul; single throws if no entry, or more than
     * one, has that title.
     */
    private fun muat(judul: String, f: IsianFilter = maret): ListReportData =
        menuAkuntansi.single { it.judul == judul }.muat!!(f)

    /**
     * The one row that has a cell equal to label; it throws if no row, or more than one, has it.
     */
    private fun ListReportData.baris(label: String) = rows.single { label in it }

    /**
     * Kas: 10.500.000 + 3.000.000 − 500.000 − 1.000.000 = 12.000.000, up 1.500.000 or 14,29%.
     * Running profit: 4,5 jt sales − 2,8 jt cost − 0,5 jt expense = 1,2 jt. Assets: 12 + 3 + 2,2 +
     * 1 = 18,2 jt, equal to Hutang 2 + Modal 15 + profit 1,2.
     */
    @Test
    fun `neraca lists balances at the date beside last month's and balances both sides`() {
        val r = muat("Neraca", maret.copy(compareMode = "Bulan Lalu"))
        assertEquals(listOf("1101", "Kas", "AKTIVA", "Aktiva Lancar", "Kas & Bank", "12.000.000", "10.500.000", "1.500.000", "14,29%"), r.baris("1101"))
        assertEquals(listOf("", "Laba Berjalan", "PASSIVA", "Modal", "Laba Berjalan", "1.200.000", "500.000", "700.000", "140%"), r.baris("Laba Berjalan"))
        val items = runBlocking { repo.neraca("2024-03-31") }
        val aktiva = items.filter { it.namaCategory == "AKTIVA" }.sumOf { it.saldo }
        assertEquals(18.2e6, aktiva)
        assertEquals(aktiva, items.filter { it.namaCategory == "PASSIVA" }.sumOf { it.saldo })
    }

    /**
     * March: 3 jt sales − 1,8 jt cost = 1,2 jt gross, minus 500.000 electricity = 700.000 net.
     * Against February's 500.000 that is up 200.000, or 40%.
     */
    @Test
    fun `laba rugi gives laba kotor as pendapatan less hpp and compares with last month`() {
        val r = muat("Laba Rugi", maret.copy(compareMode = "Bulan Lalu"))
        assertEquals(listOf("4101", "Penjualan", "PENDAPATAN", "3.000.000", "1.500.000", "1.500.000", "100%"), r.baris("4101"))
        assertEquals(listOf("", "LABA BERSIH", "", "700.000", "500.000", "200.000", "40%"), r.footers)
        val lr = runBlocking { repo.labaRugi("2024-03-01", "2024-03-31") }
        assertEquals(1.2e6, lr.labaKotor.current)
        assertEquals(lr.pendapatan.current - lr.hpp.current - lr.biayaOperasional.current, lr.labaBersih.current)
    }

    /**
     * January has no journal, so it gets no column. An account without movement in a month shows
     * an empty cell, not 0.
     */
    @Test
    fun `laba rugi per bulan shows the months with movement and the year to date`() {
        val r = muat("Laba Rugi per Bulan")
        assertEquals(listOf("Akun", "Feb", "Mar", "YTD"), r.headers)
        assertEquals(listOf("Total Pendapatan", "1.500.000", "3.000.000", "4.500.000"), r.baris("Total Pendapatan"))
        assertEquals(listOf("Biaya Listrik", "", "500.000", "500.000"), r.baris("Biaya Listrik"))
        assertEquals(listOf("LABA BERSIH", "500.000", "700.000", "1.200.000"), r.rows.last())
    }

    /**
     * Kas opens at 10.500.000, takes 3.000.000 debet and 1.500.000 kredit, and closes at
     * 12.000.000. Hutang Usaha closes at kredit-side 0 − 2.000.000 + 4.000.000 = 2.000.000.
     */
    @Test
    fun `neraca mutasi runs from the opening balance through the period's movement`() {
        val r = muat("Neraca Mutasi")
        assertEquals(listOf("1101", "Kas", "AKTIVA", "Aktiva Lancar", "10.500.000", "3.000.000", "1.500.000", "12.000.000"), r.baris("1101"))
        assertEquals(listOf("2101", "Hutang Usaha", "PASSIVA", "Kewajiban", "0", "2.000.000", "4.000.000", "2.000.000"), r.baris("2101"))
    }

    /**
     * Operations: 3 jt sale − 0,5 jt electricity − 2 jt supplier payment = 500.000. Cash then
     * opens at 10,5 jt, loses 1 jt on equipment and gains 5 jt capital, ending at 15 jt: Kas 12 jt
     * plus Bank 3 jt.
     */
    @Test
    fun `arus kas ends at the cash balance`() {
        val r = muat("Arus Kas")
        assertEquals(listOf("TOTAL OPERASI", "500.000"), r.baris("TOTAL OPERASI"))
        assertEquals(listOf("Peralatan", "-1.000.000"), r.baris("Peralatan"))
        assertEquals(listOf("Kas Awal Periode", "10.500.000"), r.baris("Kas Awal Periode"))
        val kas = runBlocking { repo.neraca("2024-03-31") }.filter { it.namaHeader == "Kas & Bank" }.sumOf { it.saldo }
        assertEquals(listOf("Kas Akhir Periode", "15.000.000"), r.rows.last())
        assertEquals(kas, runBlocking { repo.arusKas("2024-03-01", "2024-03-31") }.kasAkhir)
    }

    /**
     * Opening equity is February's 10 jt capital plus 500.000 profit. Adding 5 jt paid in and
     * 700.000 profit gives 16,2 jt, the balance sheet's Modal group.
     */
    @Test
    fun `perubahan modal moves by the capital paid in and the laba bersih of laba rugi`() {
        val r = muat("Perubahan Modal")
        assertEquals(listOf(listOf("Modal Awal", "10.500.000"), listOf("PENAMBAHAN", ""), listOf("Modal Disetor", "5.000.000"),
            listOf("Laba Bersih", "700.000"), listOf("Modal Akhir", "16.200.000")), r.rows)
        val pm = runBlocking { repo.perubahanModal("2024-03-01", "2024-03-31") }
        val laba = runBlocking { repo.labaRugi("2024-03-01", "2024-03-31") }.labaBersih.current
        assertEquals(laba, pm.modalAkhir - pm.modalAwal - 5e6)
        val ekuitas = runBlocking { repo.neraca("2024-03-31") }.filter { it.namaGroup == "Modal" }.sumOf { it.saldo }
        assertEquals(ekuitas, pm.modalAkhir)
    }

    /**
     * On 15 March only the 500.000 electricity moves, so the day is a loss and is listed as a
     * reduction.
     */
    @Test
    fun `a loss is a reduction of equity`() {
        val pm = runBlocking { repo.perubahanModal("2024-03-15", "2024-03-15") }
        assertEquals(listOf("Rugi Bersih" to 5e5), pm.pengurangan.map { it.nama to it.jumlah })
        assertEquals(pm.modalAwal - 5e5, pm.modalAkhir)
    }

    /**
     * Running balance from 10.500.000: 13.500.000, then 13.000.000, then 12.000.000. An account
     * code not in t_akun makes the loader throw.
     */
    @Test
    fun `buku besar runs from the opening balance and ends at the account balance`() {
        val r = muat("Buku Besar", maret.copy(akun = "1101"))
        assertEquals(listOf(listOf("10-03-2024", "JU-6", "Penjualan", "3.000.000", "0", "13.500.000"),
            listOf("15-03-2024", "JU-7", "Listrik", "0", "500.000", "13.000.000"),
            listOf("25-03-2024", "JU-9", "Beli peralatan", "0", "1.000.000", "12.000.000")), r.rows)
        assertEquals(listOf("", "", "Saldo Awal: 10.500.000", "", "", "12.000.000"), r.footers)
        assertFailsWith<IllegalArgumentException> { muat("Buku Besar", maret.copy(akun = "9999")) }
    }

    /**
     * Six live March journals with 2+2+4+2+2+2 lines make 20 rows, and rows[9] is the third line
     * of JU-6. Debet totals 5 + 4 + 3 + 1,8 + 0,5 + 2 + 1 = 17,3 jt.
     */
    @Test
    fun `jurnal umum lists the live journals of the period, debet equal to kredit`() {
        val r = muat("Jurnal Umum")
        assertEquals(listOf("", "", "TOTAL PERIODE", "17.300.000", "17.300.000"), r.footers)
        assertEquals(6 + 14, r.rows.size)
        assertEquals(listOf("5101", "Harga Pokok Penjualan", "", "1.800.000", ""), r.rows[9])
        val html = menuAkuntansi.single { it.judul == "Jurnal Umum" }.html!!(maret)
        assertTrue("Toko Maju" in html && "DEBET = KREDIT" in html && "6 jurnal" in html)
    }

    /**
     * The unpaid rest is neto − dibayar: 280.000 for Budi and 0 for Ani. An April filter finds no
     * row.
     */
    @Test
    fun `daftar gaji lists the period's live rows with the unpaid rest`() {
        val r = muat("Daftar Gaji")
        assertEquals(listOf("K1", "Budi", "-", "-", "", "5.000.000", "500.000", "100.000", "120.000", "5.280.000", "5.000.000", "280.000"), r.rows[0])
        assertEquals(listOf("TOTAL", "2 baris", "", "", "", "9.000.000", "500.000", "100.000", "120.000", "9.280.000", "9.000.000", "280.000"), r.footers)
        assertEquals(0, muat("Daftar Gaji", IsianFilter(dari = "2024-04-01", sampai = "2024-04-30")).rows.size)
    }

    /**
     * The year comes from the filter. Totals are bruto 5 jt + 4 jt and Budi's 120.000 tax.
     */
    @Test
    fun `bukti potong pph 21 sums per employee and month for the year`() {
        val r = muat("Bukti Potong PPh 21")
        assertEquals("BUKTI POTONG PPh 21 — Toko Maju — 2024", r.title)
        assertEquals(listOf("K2", "Ani", "-", "-", "Maret 2024", "4.000.000", "0"), r.rows[0])
        assertEquals(listOf("TOTAL", "", "", "", "", "9.000.000", "120.000"), r.footers)
    }
}
