/*
 * Checks the sales report menu against one fixed data set seeded in the init block. Each test
 * picks a report entry by its title and loads it for March 2026 or another filter. It then
 * compares the formatted rows, groups and footers with figures worked out from that data. Numbers
 * are compared through formatReportNumber, so the tests hold for whatever grouping format it uses.
 * Beside the list reports, the tests cover the sales summary and group-by-kelompok data with their
 * HTML, XLSX and CSV exports, the receivable and point cards, and an empty period.
 */
package snr.keikopos.feature.laporan.penjualan

import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.IsianFilter
import snr.keikopos.feature.laporan.generator.formatReportNumber as n

/**
 * March 2026: J1 (Ani, C1) Kopi 2 = 40.000 (disc 2.000, HPP 24.000) + Teh 2 = 10.000 (HPP 6.000), disc akhir 1.000,
 * tunai 20.000; J2 (Budi, C2, 31 March 15:00) Teh 6 = 30.000 (HPP 18.000), charge 500, kartu 30.500.
 * Outside March: J0 (Ani, February, 15.000, no lines) and J3 (Ani, April, Kopi 10.000).
 * Orders SO1 (OPEN, 2 lines) and SO2 (TERKIRIM), both by Rudi. Ani paid 5.000 in February and 20.000 in March,
 * with a locked opening balance of 10.000 on 2026-01-01; Ani has 120 points now.
 */
class MenuPenjualanTest {
    private val maret = IsianFilter(dari = "2026-03-01", sampai = "2026-03-31")

    init {
        // Each instance points the database property at a new file in a fresh temp directory
        // before the seed inserts run.
        System.setProperty("keikopos.db", File(createTempDirectory("penjualan").toFile(), "keikopos.db").path)
        runBlocking {
            val db = KeikoDatabase.getInstance()
            listOf(
                "INSERT INTO t_customer (kode, nama, tipe_harga, point) VALUES ('C1', 'Ani', 'GROSIR', 120), ('C2', 'Budi', 'ECER', 0)",
                "INSERT INTO t_supplier (kode, nama) VALUES ('S1', 'Sumber Jaya')",
                "INSERT INTO t_jenis_produk (kode, nama) VALUES ('MNM', 'Minuman')",
                "INSERT INTO t_barang (kode, nama, jenis, satuan, supplier, bkp) VALUES ('B1', 'Kopi', 'MNM', 'PCS', 'S1', 1), ('B2', 'Teh', 'MNM', 'PCS', NULL, 0)",
                "INSERT INTO t_stock (kode, lokasi, stok) VALUES ('B1', 'G1', 40)",
                "INSERT INTO t_jual_head (no_trx, tanggal, customer, nama_customer, user_id, metode_bayar, total, discount, disc_akhir, charge, bayar, sisa, tunai, non_tunai, point_get) VALUES " +
                    "('J0', '2026-02-01 09:00:00', 'C1', 'Ani', 'ani', 'TUNAI', 15000, 0, 0, 0, 0, 15000, 0, 0, 0), " +
                    "('J1', '2026-03-05 10:00:00', 'C1', 'Ani', 'ani', 'TUNAI', 50000, 2000, 1000, 0, 20000, 27000, 20000, 0, 5), " +
                    "('J2', '2026-03-31 15:00:00', 'C2', 'Budi', 'budi', 'KARTU', 30000, 0, 0, 500, 30500, 0, 0, 30500, 0), " +
                    "('J3', '2026-04-02 09:00:00', 'C1', 'Ani', 'ani', 'TUNAI', 10000, 0, 0, 0, 0, 10000, 0, 0, 0)",
                "INSERT INTO t_jual_detail (no_trx, idx, tanggal, kode_barang, nama_barang, jenis, satuan, lokasi, qty, harga, sub_total, sub_discount, sub_hpp) VALUES " +
                    "('J1', 1, '2026-03-05 10:00:00', 'B1', 'Kopi', 'MNM', 'PCS', 'G1', 2, 20000, 40000, 2000, 24000), " +
                    "('J1', 2, '2026-03-05 10:00:00', 'B2', 'Teh', 'MNM', 'PCS', 'G1', 2, 5000, 10000, 0, 6000), " +
                    "('J2', 1, '2026-03-31 15:00:00', 'B2', 'Teh', 'MNM', 'PCS', 'G1', 6, 5000, 30000, 0, 18000), " +
                    "('J3', 1, '2026-04-02 09:00:00', 'B1', 'Kopi', 'MNM', 'PCS', 'G1', 1, 10000, 10000, 0, 6000)",
                "INSERT INTO t_jual_order_head (no_order, tanggal, tgl_kirim, customer, nama_customer, salesman, status, no_trx, total) VALUES " +
                    "('SO1', '2026-03-02 08:00:00', '2026-03-10', 'C1', 'Ani', 'Rudi', 'OPEN', NULL, 40000), " +
                    "('SO2', '2026-03-03 08:00:00', '2026-03-31', 'C2', 'Budi', 'Rudi', 'TERKIRIM', 'J2', 30000)",
                "INSERT INTO t_jual_order_detail (no_order, kode_barang, qty) VALUES ('SO1', 'B1', 1), ('SO1', 'B2', 4), ('SO2', 'B2', 6)",
                "INSERT INTO t_bayar_piutang (no_trx, tanggal, customer, nama_customer, keterangan, bayar) VALUES " +
                    "('P0', '2026-02-10 10:00:00', 'C1', 'Ani', '', 5000), ('P1', '2026-03-20 10:00:00', 'C1', 'Ani', 'Cicilan', 20000)",
                "INSERT INTO t_setting_toko (kunci, nilai) VALUES ('saldo_awal_pihak.tanggal', '2026-01-01'), ('saldo_awal_pihak.saldo.C:C1', '10000')",
            ).forEach { db.execute(it) }
        }
    }

    /**
     * first throws if no entry has the title, and muat!! fails for an entry without a list loader.
     */
    private fun menu(judul: String) = menuPenjualan.first { it.judul == judul }
    private fun muat(judul: String, f: IsianFilter = maret) = menu(judul).muat!!(f)

    @Test
    fun `penjualan bulanan shows every month of the year with the notes and line totals`() {
        val d = muat("Penjualan Bulanan")
        assertEquals(listOf("Februari", "1", "0", "0", "0", "0", "0"), d.rows[1])
        // In March, three lines total 80.000 with an HPP of 48.000, and 80.000 − 48.000 = 32.000
        // is 40% of sales. The line discount is shown but not taken out of that margin.
        assertEquals(listOf("Maret", "2", n(80000.0), n(2000.0), n(48000.0), n(32000.0), "40"), d.rows[2])
        // The footer covers all four notes of the year, April's J3 included: 90.000 sales, 54.000
        // HPP and a 36.000 margin, again 40%.
        assertEquals(listOf("TOTAL", "4", n(90000.0), n(2000.0), n(54000.0), n(36000.0), "40"), d.footers)
    }

    @Test
    fun `penjualan per customer groups the period's lines per customer with the note summary`() {
        val d = muat("Penjualan per Customer")
        assertEquals(listOf("Ani", "Budi"), d.groups.map { it.headData[0] })
        // Ani: netto 50.000 − 2.000 − 1.000; laba 50.000 − 30.000 − 2.000 − 1.000.
        assertEquals(listOf("Ani", "1", n(47000.0), n(1000.0), "0", n(20000.0), n(27000.0), n(17000.0)), d.groups[0].headData)
        assertEquals(listOf("", "", "GRAND TOTAL", "", "10", "", "", n(48000.0), n(80000.0)), d.footers)
        // The customer filter given as the code C2 leaves only Budi's group.
        assertEquals(listOf("Budi"), muat("Penjualan per Customer", maret.copy(customer = "C2")).groups.map { it.headData[0] })
    }

    @Test
    fun `penjualan per item lists the lines with a total footer and filters by customer name`() {
        assertEquals(listOf("J1", "J1", "J2"), muat("Penjualan per Item").rows.map { it[0] })
        // Here the customer filter is the name Budi rather than a code, and it still keeps only
        // J2.
        val d = muat("Penjualan per Item", maret.copy(customer = "Budi"))
        assertEquals(listOf("J2"), d.rows.map { it[0] })
        // Only J2's single line remains: 6 units, 30.000 sales and 18.000 HPP.
        assertEquals(listOf("TOTAL", "", "", "", "", "", "6", "", "0", n(30000.0), n(18000.0), "", ""), d.footers)
    }

    @Test
    fun `penjualan per supplier groups by the item's supplier`() {
        val d = muat("Penjualan per Supplier")
        // Kopi's supplier is S1. Teh has no supplier and lands in a group of its own.
        assertEquals(listOf("Sumber Jaya", "(Tanpa Supplier)"), d.groups.map { it.headData[0] })
        // Column 6 is line subtotal less line discount less HPP: Kopi 40.000 − 2.000 − 24.000, Teh
        // 10.000 + 30.000 − 24.000.
        assertEquals(listOf(n(14000.0), n(16000.0)), d.groups.map { it.headData[6] })
        assertEquals(listOf("GRAND TOTAL", "", "", "", "", "", "10", "", n(2000.0), n(48000.0), n(80000.0)), d.footers)
        assertEquals(1, muat("Penjualan per Supplier", maret.copy(supplier = "S1")).groups.size)
    }

    @Test
    fun `penjualan per user gives one group per cashier and a grand total`() {
        val d = muat("Penjualan per User")
        // Groups follow user_id. Each head shows the notes, total, cash, non-cash and what is left
        // owing, as stored on the note.
        assertEquals(listOf(listOf("ani", "1", n(50000.0), n(20000.0), "0", n(27000.0)), listOf("budi", "1", n(30000.0), "0", n(30500.0), "0")),
            d.groups.map { it.headData })
        assertEquals(listOf("GRAND TOTAL", "", "", n(80000.0), n(20000.0), n(30500.0), n(27000.0)), d.footers)
    }

    @Test
    fun `sales sumaries item sums per category and item with a summary block`() {
        val d = muat("Sales Sumaries Item")
        val minuman = d.groups[0]
        assertEquals(listOf("Minuman (MNM)"), minuman.headData)
        // Sub total is the line subtotal (gross of the line disc): Kopi 40.000 − 2.000 − 24.000, Teh 40.000.
        assertEquals(listOf(listOf("B1", "Kopi", "PCS", "2", n(40000.0), n(2000.0), n(24000.0), n(14000.0), "35"),
            listOf("B2", "Teh", "PCS", "8", n(40000.0), "0", n(24000.0), n(16000.0), "40")), minuman.detailRows)
        // In the summary block, 80.000 − 2.000 − 48.000 = 30.000 and 30.000 / 80.000 = 37,5%. The
        // last column is J1's end-of-note discount of 1.000.
        assertEquals(listOf("1", "2", "2", "10", n(80000.0), n(2000.0), n(48000.0), n(30000.0), n(37.5), n(1000.0)),
            d.groups.last().subtotalRow)
        // Budi's note has no end-of-note discount: nine summary columns, nine widths.
        assertEquals(9, muat("Sales Sumaries Item", maret.copy(customer = "C2")).groups.last().detailColumnWidths?.size)
    }

    @Test
    fun `sales order reports list the orders, the open ones and the salesman recap`() {
        val daftar = muat("Sales Order")
        assertEquals(listOf("SO1", "SO2"), daftar.rows.map { it[0] })
        // The footer counts two orders, one per status, three order lines in all, and 40.000 +
        // 30.000 = 70.000.
        assertEquals(listOf("TOTAL 2 SO", "", "", "", "", "OPEN 1 / TERKIRIM 1", "", "3", n(70000.0)), daftar.footers)
        val open = muat("Sales Order masih OPEN")
        // SO1 was due on 2026-03-10, so today it is late by the days since then.
        val telat = ChronoUnit.DAYS.between(LocalDate.of(2026, 3, 10), LocalDate.now(ZoneOffset.UTC))
        // Only SO1 is still OPEN, and its 2 is the number of its lines.
        assertEquals(listOf("SO1", "2026-03-02", "2026-03-10", "Terlambat $telat hari", "C1 - Ani", "Rudi", "2", n(40000.0)), open.rows.single())
        assertEquals("Terlambat: 1", open.footers[3])
        // Rudi has two orders, one OPEN worth 40.000 and one TERKIRIM worth 30.000. The 50%
        // matches one of the two being delivered.
        assertEquals(listOf("Rudi", "2", "1", "1", n(40000.0), n(30000.0), n(70000.0), "50%"), muat("Sales Order per Salesman").rows.single())
    }

    @Test
    fun `ringkasan penjualan totals the notes and exports the detail lines`() {
        val d = muatSalesSummaryData(maret.dari, maret.sampai, SalesSummaryLevel.MORE_DETAIL)
        // Discount 3.000 is the 2.000 line discount plus J1's 1.000 at the end. Net is 80.000 −
        // 3.000 + 500 charge = 77.500, profit is 77.500 − 48.000 = 29.500 and the average is
        // 77.500 / 2 = 38.750. BKP 38.000 is Kopi after its discount, and non-BKP is Teh's 40.000.
        assertEquals(listOf(2.0, 80000.0, 3000.0, 500.0, 77500.0, 48000.0, 29500.0, 20000.0, 30500.0, 38750.0, 38000.0, 40000.0),
            listOf(d.totalTransactions.toDouble(), d.totalSales, d.totalDiscount, d.totalCharge, d.netSales, d.totalHpp,
                d.totalProfit, d.cashSales, d.cardSales, d.avgTransaction, d.bkpSales, d.nonBkpSales))
        assertEquals(14000.0, d.detailItems[0].laba)
        val f = maret.copy(status = "MORE_DETAIL")
        // The status field of the filter carries the summary level for the HTML and XLSX exports.
        assertTrue(menu("Ringkasan Penjualan").html!!(f).contains(n(77500.0)))
        val path = File(createTempDirectory("xlsx").toFile(), "r.xlsx").path
        menu("Ringkasan Penjualan").xlsx!!(f, path)
        // The first detail row sits at sheet row index 17 and starts with J1.
        XSSFWorkbook(path).use { wb -> assertEquals("J1", wb.getSheetAt(0).getRow(17).getCell(0).stringCellValue) }
        // A name with a comma and a quote stays in its own quoted column.
        val csv = File(createTempDirectory("csv").toFile(), "r.csv").also {
            SalesSummaryGenerator().generateCsv(d.copy(detailItems = listOf(d.detailItems[0].copy(namaBarang = "Kopi, \"Susu\""))), it.path)
        }.readLines().last()
        // The name is quoted and its inner quotes doubled, and the quantity is written as 2.0.
        assertTrue(csv.startsWith("J1,${d.detailItems[0].tanggal},\"Kopi, \"\"Susu\"\"\",2.0,"), csv)
    }

    @Test
    fun `penjualan per kelompok groups the period's sales by each choice`() {
        fun g(by: SalesGroupBy) = muatSalesGroupReportData(maret.dari, maret.sampai, by).groups
        // Ani's value is the 47.000 left after all discounts. Budi's 30.500 includes the 500
        // charge and was paid by card.
        assertEquals(listOf(SalesGroupRow("Ani", nilai = 47000.0, count = 1, tunai = 20000.0), SalesGroupRow("Budi", nilai = 30500.0, count = 1, nonTunai = 30500.0)),
            g(SalesGroupBy.CUSTOMER))
        // TOP_SALES orders by value from the highest, with Kopi counted after its 2.000 discount.
        // BARANG keeps code order with the laba per item.
        assertEquals(listOf("B2 - Teh" to 40000.0, "B1 - Kopi" to 38000.0), g(SalesGroupBy.TOP_SALES).map { it.label to it.nilai })
        assertEquals(listOf("B1 - Kopi" to 14000.0, "B2 - Teh" to 16000.0), g(SalesGroupBy.BARANG).map { it.label to it.profit })
        assertEquals(listOf("ECER", "GROSIR"), g(SalesGroupBy.TIPE_CUSTOMER).map { it.label })
        assertEquals(listOf("KARTU", "TUNAI"), g(SalesGroupBy.CARA_BAYAR).map { it.label })
        // Kopi: 40 in stock now after selling 2.
        assertEquals(SalesGroupRow("B1 - Kopi", qty = 42.0, nilai = 38000.0, count = 40), g(SalesGroupBy.SALES_STOCK)[0])
        // The sort field chooses the grouping for the HTML, here per note.
        val html = menu("Penjualan per Kelompok").html!!(maret.copy(sort = "NOTA"))
        assertTrue(html.contains("LAPORAN PENJUALAN GROUP BY NOTA") && html.contains(n(77500.0)))
    }

    @Test
    fun `penjualan per kelompok CSV totals the columns of its grouping`() {
        fun total(sort: String) = File(createTempDirectory("csv").toFile(), "k.csv")
            .also { menu("Penjualan per Kelompok").csv!!(maret.copy(sort = sort), it.path) }.readLines().last()
        // Qty 2 + 8, Total 38.000 + 40.000, Laba 14.000 + 16.000; two notes, one per customer.
        assertEquals("TOTAL,10,78000,30000", total("BARANG"))
        // Per customer there are two notes and 47.000 + 30.500 = 77.500. Numbers are written
        // without grouping.
        assertEquals("TOTAL,2,77500", total("CUSTOMER"))
    }

    @Test
    fun `kartu piutang runs the balance from the locked opening through what each note left owing and payments`() {
        val d = muat("Kartu Piutang", maret.copy(customer = "C1"))
        assertTrue("Customer: Ani" in d.infoBlocks)
        // The opening 20.000 is the locked 10.000 plus J0's 15.000 owed, less P0's 5.000 in
        // February. J1 adds its 27.000 sisa, P1 takes 20.000 off, and the closing row sums the
        // period's debit and credit. J3, in April, is left out.
        assertEquals(listOf(
            listOf("2026-03-01", "-", "SALDO AWAL", "", "", n(20000.0)),
            listOf("2026-03-05", "J1", "NOTA", n(27000.0), "", n(47000.0)),
            listOf("2026-03-20", "P1", "Cicilan", "", n(20000.0), n(27000.0)),
            listOf("2026-03-31", "-", "SALDO AKHIR", n(27000.0), n(20000.0), n(27000.0)),
        ), d.rows)
        // Budi paid J2 in full by card, so he owes nothing and gets no card.
        assertEquals(d.rows, muat("Kartu Piutang").rows)
    }

    @Test
    fun `kartu point works back from the current points`() {
        val d = muat("Kartu Point", maret.copy(customer = "Ani"))
        // The rows end with the point balance: 115 before J1, then 120 after its 5 points, then
        // 120.
        assertEquals(listOf("115", "120", "120"), d.rows.map { it.last() })
        // February ends before J1 gave its 5 points, so the card there stays at 115.
        assertEquals(listOf("115", "115", "115"), muat("Kartu Point", IsianFilter(dari = "2026-02-01", sampai = "2026-02-28", customer = "Ani")).rows.map { it.last() })
    }

    @Test
    fun `an empty period shows every sales report without rows`() {
        // June 2025 comes before every seeded transaction.
        val kosong = IsianFilter(dari = "2025-06-01", sampai = "2025-06-30")
        // The cards still show the balances carried into the period.
        menuPenjualan.filter { it.grup == "Penjualan" }.forEach { m ->
            m.muat?.invoke(kosong)?.let { d -> assertTrue(d.groups.all { it.detailRows.isEmpty() } && (m.judul == "Penjualan Bulanan" || d.rows.size <= 1), m.judul) }
            m.html?.invoke(kosong)
        }
    }
}
