/*
 * Runs bangunLaporanCustom on five in-memory sales lines and checks the period and column filters,
 * the sort, grouping, row- and group-scope derived columns and totals. Only J1, J2 and J5 are
 * January lines with "Kopi" in the item name.
 */
package snr.keikopos.feature.laporan.custom

import kotlin.test.Test
import kotlin.test.assertEquals

class CustomReportMapperTest {
    /**
     * One dataset row as text values keyed by column, the form bangunLaporanCustom takes.
     */
    private fun baris(tanggal: String, noTrx: String, barang: String, customer: String, qty: String, subTotal: String) =
        mapOf("tanggal" to tanggal, "noTrx" to noTrx, "namaBarang" to barang, "namaCustomer" to customer, "qty" to qty, "subTotal" to subTotal)

    /**
     * J3 fails the item filter and J4 the period.
     */
    private val data = listOf(
        baris("2026-01-05 09:00:00", "J1", "Kopi", "Budi", "2", "20000"),
        baris("2026-01-06 10:00:00", "J2", "Kopi Susu", "Budi", "1", "50000"),
        baris("2026-01-07 11:00:00", "J3", "Teh", "Budi", "5", "10000"),
        baris("2026-02-01 08:00:00", "J4", "Kopi", "Ani", "1", "99999"),
        baris("2026-01-10 12:00:00", "J5", "Kopi", "Ani", "3", "30000"),
    )

    /**
     * Customer is the group key and is dropped from the detail headers; harga is worked per row,
     * while rata is worked only over a group's rows.
     */
    private val spec = CustomReportSpec(
        judul = "Penjualan Kopi",
        datasetId = "PenjualanBaris",
        filter = FilterSpec(PeriodeSpec("tanggal", "2026-01-01", "2026-01-31"), listOf(FilterKolomSpec("namaBarang", "contains", nilai = "Kopi"))),
        kolom = listOf(
            KolomSpec("namaCustomer", "Customer", 1),
            KolomSpec("noTrx", "No. Nota", 2),
            KolomSpec("subTotal", "SubTotal", 3, agregasi = "SUM"),
            KolomSpec("qty", "Qty", 4, agregasi = "SUM"),
            KolomSpec("harga", "Harga", 5),
            KolomSpec("rata", "Rata", 6),
        ),
        groupBy = listOf(GrupSpec("namaCustomer")),
        sort = listOf(SortSpec("subTotal", "DESC")),
        kolomTurunan = listOf(
            KolomTurunanSpec("harga", "subTotal / qty"),
            KolomTurunanSpec("rata", "ROUND(SUM(subTotal) / COUNT(*), 0)", lingkup = "GRUP"),
        ),
    )

    /**
     * Budi's lines sort by subTotal descending: J2 50.000 before J1 20.000, with harga 50.000/1
     * and 20.000/2. Rata is 70.000/2 = 35.000 for Budi and ROUND(100.000/3) = 33.333 overall. It
     * is empty on detail rows, as harga is on totals.
     */
    @Test
    fun `bangunLaporanCustom filters, sorts, groups and totals`() {
        val hasil = bangunLaporanCustom(spec, data)
        assertEquals(listOf("Periode: 2026-01-01 s/d 2026-01-31", "Nama Barang memuat Kopi"), hasil.infoBlocks)
        assertEquals(listOf(listOf("Customer: Budi"), listOf("Customer: Ani")), hasil.groups.map { it.headData })
        val budi = hasil.groups[0]
        assertEquals(listOf("No. Nota", "SubTotal", "Qty", "Harga", "Rata"), budi.detailHeaders)
        assertEquals(listOf(listOf("J2", "50.000", "1", "50.000", ""), listOf("J1", "20.000", "2", "10.000", "")), budi.detailRows)
        assertEquals(listOf("TOTAL Budi", "70.000", "3", "", "35.000"), budi.subtotalRow)
        assertEquals(listOf("GRAND TOTAL", "100.000", "6", "", "33.333"), hasil.footers)
    }

    /**
     * Sorted by customer, then qty descending: Ani's J5, then Budi's J1 (qty 2) and J2 (qty 1).
     */
    @Test
    fun `without groups the rows stay flat in sort order`() {
        val datar = bangunLaporanCustom(spec.copy(groupBy = emptyList(), sort = listOf(SortSpec("namaCustomer"), SortSpec("qty", "DESC"))), data)
        assertEquals(emptyList(), datar.groups)
        assertEquals(listOf("J5", "J1", "J2"), datar.rows.map { it[1] })
        assertEquals("Customer", datar.headers.first())
    }

    /**
     * Harga is 10.000 for J1 and J5 and 50.000 for J2, so only J2 passes > 15000.
     */
    @Test
    fun `a filter on a derived row column compares its computed value`() {
        val f = FilterSpec(spec.filter!!.periode, spec.filter!!.kolom + FilterKolomSpec("harga", ">", nilai = "15000"))
        assertEquals(listOf("J2"), bangunLaporanCustom(spec.copy(filter = f, groupBy = emptyList()), data).rows.map { it[1] })
    }
}
