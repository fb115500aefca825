/*
 * Checks each unit-level report in menuUnit. Each test loads a report with a filter and compares
 * the resulting rows, footers, info blocks and styles against values traced by hand from the
 * fixture described on the class. The constructor fills a fresh database file with items, units,
 * purchases, sales, returns and production orders. muat then picks a menu entry by its title and
 * runs its loader. Most tests use the March filter, so they also check which records the date
 * range lets in. The last two tests call the status-filter parsing and WIP age styling helpers
 * directly.
 */
package snr.keikopos.feature.laporan.helper

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.IsianFilter
import snr.keikopos.feature.laporan.generator.ListReportData

/**
 * March 2024. Kain (KAIN): U1 roll 50 m at 20.000 in GUDANG (TERSEDIA, DO1 from PT Tenun, B1), U2 roll in TOKO sold
 * whole on J1 (30 m = 900.000, 2 m returned on RJ1), U3 roll 40 m at 25.000 sent to Ani on SPK1 (WIP). Kaos (KAOS):
 * U4 10 pcs at 150.000 in TOKO, bought 5 March; variant V1 (M / Merah). SPK1 (completed) made 20 Kaos; 1 m of U1 went
 * back to the supplier on RB1. SPK0 (February) and SPK2 (KP3, no material or result) are completed in-house orders.
 */
class MenuUnitTest {
    /**
     * The March period; units and SPKs dated in February fall outside it.
     */
    private val maret = IsianFilter(dari = "2024-03-01", sampai = "2024-03-31")

    init {
        // The database path is set before the instance is fetched, pointing at a file in a new
        // temporary directory.
        System.setProperty("keikopos.db", File(createTempDirectory("unit").toFile(), "keikopos.db").path)
        runBlocking {
            val db = KeikoDatabase.getInstance()
            // The units' stok, hpp and panjang_awal values drive every number asserted below.
            listOf(
                "INSERT INTO t_jenis_produk (kode, nama) VALUES ('TEX', 'Tekstil')",
                "INSERT INTO t_barang (kode, nama, jenis, hpp) VALUES ('KAIN', 'Kain Katun', 'TEX', 20000), ('KAOS', 'Kaos Jadi', 'TEX', 150000)",
                "INSERT INTO t_barang_varian (id, kode_barang, nilai1, nilai2, barcode, stok, hpp) VALUES ('V1', 'KAOS', 'M', 'Merah', 'BV1', 5, 150000)",
                "INSERT INTO t_barang_unit (id, kode_barang, nama, barcode, lokasi, status, kode_produksi, no_do, nama_supplier, no_trx_beli, created, stok, hpp, panjang_awal, potongan_terakhir, harga_per_meter) VALUES " +
                    "('U1', 'KAIN', 'Roll 1', 'BC1', 'GUDANG', 'TERSEDIA', 'KP1', 'DO1', 'PT Tenun', 'B1', '2024-03-02 09:00:00', 49, 20000, 50, 49, 20000), " +
                    "('U2', 'KAIN', 'Roll 2', 'BC2', 'TOKO', 'TERJUAL', 'KP1', 'DO1', 'PT Tenun', 'B1', '2024-03-02 09:00:00', 2, 20000, 30, NULL, 20000), " +
                    "('U3', 'KAIN', 'Roll 3', 'BC3', 'GUDANG', 'WIP', 'KP2', NULL, NULL, NULL, '2024-02-20 09:00:00', 40, 25000, 40, NULL, 25000), " +
                    "('U4', 'KAOS', 'Kaos M', 'BC4', 'TOKO', 'TERSEDIA', 'KP3', NULL, NULL, NULL, '2024-03-05 10:00:00', 10, 150000, 0, NULL, 0)",
                "INSERT INTO t_beli_head (no_trx, tanggal, supplier, nama_supplier, no_do, total) VALUES ('B1', '2024-03-02 09:00:00', 'S1', 'PT Tenun', 'DO1', 1600000)",
                "INSERT INTO t_jual_head (no_trx, tanggal, customer, nama_customer, total) VALUES ('J1', '2024-03-10 11:00:00', 'C1', 'Toko Baju', 900000)",
                "INSERT INTO t_jual_detail (no_trx, idx, kode_barang, unit_id, qty, sub_total) VALUES ('J1', 1, 'KAIN', 'U2', 30, 900000)",
                "INSERT INTO t_retur_jual_head (no_trx, tanggal, customer, nama_customer) VALUES ('RJ1', '2024-03-12 10:00:00', 'C1', 'Toko Baju')",
                "INSERT INTO t_retur_jual_detail (no_trx, idx, kode_barang, unit_id, qty) VALUES ('RJ1', 1, 'KAIN', 'U2', 2)",
                "INSERT INTO t_retur_beli_head (no_trx, tanggal, supplier, nama_supplier) VALUES ('RB1', '2024-03-15 10:00:00', 'S1', 'PT Tenun')",
                "INSERT INTO t_retur_beli_detail (no_trx, idx, kode_barang, unit_id, qty) VALUES ('RB1', 1, 'KAIN', 'U1', 1)",
                "INSERT INTO t_production_partner (id, nama) VALUES ('R1', 'Ani')",
                "INSERT INTO t_production_order (no_spk, tanggal, tgl_kirim, status, tipe_produksi, rekanan_id, kode_produk, kode_produksi) VALUES " +
                    "('SPK1', '2024-03-03 08:00:00', '2024-03-03 08:00:00', 'COMPLETED', 'TITIP', 'R1', 'KAOS', 'KP2'), " +
                    "('SPK0', '2024-02-10 08:00:00', NULL, 'COMPLETED', 'IN_HOUSE', NULL, 'KAOS', 'KP2'), ('SPK2', '2024-03-28 08:00:00', NULL, 'COMPLETED', 'IN_HOUSE', NULL, 'KAOS', 'KP3')",
                "INSERT INTO t_production_material (no_spk, tanggal, kode_bahan, unit_id, qty, qty_dikirim) VALUES ('SPK1', '2024-03-03 08:00:00', 'KAIN', 'U3', 40, 40)",
                "INSERT INTO t_production_result (no_spk, tanggal, kode_produk, qty) VALUES ('SPK1', '2024-03-20 08:00:00', 'KAOS', 20)",
            ).forEach { db.execute(it) }
        }
    }

    /**
     * single fails the test if no menu entry, or more than one, has this title. The !! fails it if
     * the entry has no loader.
     */
    private fun muat(judul: String, f: IsianFilter = maret): ListReportData = menuUnit.single { it.judul == judul }.muat!!(f)

    /**
     * Grouped reports carry their rows inside groups. When flattening gives nothing, the flat rows
     * are used, so one helper serves both shapes.
     */
    private fun baris(d: ListReportData) = d.groups.flatMap { it.detailRows }.ifEmpty { d.rows }

    @Test
    fun `stok unit per kode produksi filters by status list and totals the values`() {
        // The status list is given lower-case with spaces. It comes back upper-cased in the
        // subtitle, and only TERJUAL and WIP units appear.
        val d = muat("Stok Unit per Kode Produksi", IsianFilter(barang = "KAIN", status = "terjual, wip"))
        assertEquals("Status: TERJUAL, WIP", d.subtitle)
        assertEquals(listOf("Kode Barang: KAIN", "Nama Barang: Kain Katun"), d.infoBlocks)
        // Values are stok × hpp: 2 × 20.000 = 40.000 for the sold roll and 40 × 25.000 = 1.000.000
        // for the WIP roll, whose missing DO shows as "-". The last two cells give the sale and
        // customer for one roll, and the SPK and partner for the other.
        assertEquals(listOf(listOf("DO1", "TOKO", "BC2", "Roll 2", "2", "40.000", "TERJUAL", "J1", "Toko Baju"),
            listOf("-", "GUDANG", "BC3", "Roll 3", "40", "1.000.000", "WIP", "SPK1", "Ani")), d.rows)
        // Footer totals: 2 units, 2 + 40 = 42 and 40.000 + 1.000.000 = 1.040.000.
        assertEquals(listOf("TOTAL", "", "", "2 unit", "42", "1.040.000", "", "", ""), d.footers)
    }

    @Test
    fun `mutasi stok per unit counts purchase, sale and both returns of each unit`() {
        val d = muat("Mutasi Stok per Unit")
        // The first flattened row is skipped. BC1 shows the 1 taken back to the supplier and no
        // sales.
        assertEquals(listOf("Kain Katun", "BC1", "49", "TERSEDIA", "49", "0", "0", "1", "49", "1"), baris(d)[1])
        // BC2 shows the 30 sold and the 2 returned. In both rows the ninth cell is the fifth plus
        // the seventh (2 + 2 = 4), and the tenth is the sixth plus the eighth (30 + 0 = 30).
        assertEquals(listOf("Kain Katun", "BC2", "2", "TERJUAL", "2", "30", "2", "0", "4", "30"), baris(d)[2])
    }

    @Test
    fun `kartu stok per unit runs the balance of each unit with its counterparty`() {
        val d = muat("Kartu Stok per Unit", maret.copy(barang = "KAIN", unit = "U2"))
        // The opening +Beli row is the unit's starting length of 30, with reference UNIT-BC2. The
        // balance then drops by the 30 sold to 0 and rises by the 2 returned to 2.
        assertEquals(listOf(
            listOf("BC2", "2024-03-02 09:00:00", "UNIT-BC2", "+Beli", "PT Tenun", "2", "30"),
            listOf("BC2", "2024-03-10 11:00:00", "J1", "-Jual", "Toko Baju", "30", "0"),
            listOf("BC2", "2024-03-12 10:00:00", "RJ1", "+Retur Jual", "Toko Baju", "2", "2"),
        ), d.rows)
    }

    @Test
    fun `penjualan unit sums the sold lines per unit`() {
        val d = muat("Penjualan Unit")
        // One sold line: 30 for 900.000 on J1.
        assertEquals(listOf(listOf("BC2", "30", "900.000", "J1")), d.rows)
        assertTrue("Nama: Kain Katun" in d.infoBlocks)
    }

    @Test
    fun `stok per varian lists the variants under their item`() {
        val d = muat("Stok per Varian")
        // The third cell is the variant's hpp of 150.000, not stok × hpp.
        assertEquals(listOf(listOf("BV1", "5", "150.000")), d.rows)
        assertTrue("Varian: M / Merah" in d.infoBlocks && "Nama Induk: Kaos Jadi" in d.infoBlocks)
    }

    @Test
    fun `unit wip shows the roll at the rekanan with its SPK`() {
        val d = muat("Unit WIP")
        // Only the first three cells are checked: barcode, SPK and the send date cut to its day.
        assertEquals(listOf("BC3", "SPK1", "2024-03-03"), d.rows.single().take(3))
        assertEquals(listOf("Kode Produksi: KP2", "Nama Barang: Kain Katun", "Rekanan: Ani"), d.infoBlocks)
        assertEquals(listOf(""), d.rowStyles) // SPK1 already has a result
    }

    @Test
    fun `hpp produk jadi divides the material cost by the result qty of the SPKs dated in the period`() {
        val d = muat("HPP Produk Jadi")
        // SPK0 is dated in February and drops out, leaving one group per production code for SPK1
        // and SPK2.
        assertEquals(listOf("KP2", "KP3"), d.groups.map { it.headData.single() })
        assertEquals("No SPK", d.groups[0].detailHeaders[0])
        // For SPK1, 40 × 25.000 = 1.000.000 of material makes 20 pieces, so 1.000.000 / 20 =
        // 50.000 each. SPK2 has no partner, material or result and shows 0 rather than a division
        // by zero.
        assertEquals(listOf(listOf("SPK1", "Ani", "1.000.000", "20", "50.000"), listOf("SPK2", "-", "0", "0", "0")), d.groups.map { it.detailRows.single().take(5) })
    }

    @Test
    fun `pembelian unit groups the units bought in the period by DO`() {
        val d = muat("Pembelian Unit")
        // The second group is DO1's. Its two rolls hold 49 + 2 = 51 at 20.000, so 51 × 20.000 =
        // 1.020.000. U3 was bought in February and is excluded.
        assertEquals(listOf("Sub Total", "", "", "", "", "2 roll", "51", "", "1.020.000", ""), d.groups[1].subtotalRow)
        // Adding the Kaos unit of 10 at 150.000 gives 61 and 1.020.000 + 1.500.000 = 2.520.000.
        assertEquals(listOf("TOTAL", "", "", "", "", "3 roll", "61", "", "2.520.000", ""), d.footers)
    }

    @Test
    fun `aging unit keeps only units older than the minimum`() {
        val semua = muat("Aging Unit")
        // Finds the barcode cell by its prefix rather than by a fixed column.
        val barcode = { d: ListReportData -> baris(d).map { r -> r.first { it.startsWith("BC") } } }
        // Units come oldest first by creation time; the two rolls that share a timestamp keep BC1
        // before BC2.
        assertEquals(listOf("BC3", "BC1", "BC2", "BC4"), barcode(semua))
        // Ages depend on the day the test runs, so the youngest unit's age is read from the ninth
        // cell instead of being fixed.
        val umurBc4 = baris(semua).last()[8].toInt()
        // This filter has no dates. With the minimum set to BC4's own age, BC4 is dropped, so the
        // bound is strict.
        val d = muat("Aging Unit", IsianFilter(minAge = umurBc4.toString()))
        assertEquals(listOf("BC3", "BC1", "BC2"), barcode(d))
        // 49 + 2 + 40 = 91 and 980.000 + 40.000 + 1.000.000 = 2.020.000.
        assertEquals(listOf("TOTAL", "", "", "3 unit", "91", "2.020.000", "", "", ""), d.footers)
    }

    @Test
    fun `stok unit per lokasi counts units per item under jenis headings`() {
        val d = muat("Stok Unit per Lokasi")
        // One group per location, GUDANG before TOKO.
        assertEquals(listOf("GUDANG", "TOKO"), d.groups.map { it.headData.single() })
        // A jenis heading row padded with blanks comes first. The item row follows: 2 units, 90.0,
        // four counts and 980000, which equals the available roll's 49 × 20.000 alone and has no
        // thousands dots.
        assertEquals(listOf(listOf("Tekstil", "", "", "", "", "", "", "", ""), listOf("KAIN", "Kain Katun", "2", "90.0", "1", "1", "0", "0", "980000")),
            d.groups[0].detailRows)
        // The style list runs parallel to the detail rows: section for the heading, empty for the
        // item.
        assertEquals(listOf("section", ""), d.groups[0].detailRowStyles)
    }

    @Test
    fun `kartu riwayat unit follows the roll from purchase to sale and return`() {
        val d = muat("Kartu Riwayat Unit", IsianFilter(barcode = "BC2"))
        // +BELI takes the starting 30 at 30 × 20.000 = 600.000. The sale moves −30 at its 900.000,
        // down to 0. The return adds 2 at value 0. Timestamps are cut to minutes.
        assertEquals(listOf(
            listOf("2024-03-02 09:00", "+BELI", "DO: DO1", "30", "600.000", "30"),
            listOf("2024-03-10 11:00", "-JUAL", "J1", "-30", "900.000", "0"),
            listOf("2024-03-12 10:00", "+RETUR JUAL", "RJ1", "2", "0", "2"),
        ), d.rows)
        // The roll sent out on SPK1 ends at its own stock.
        assertEquals("40", muat("Kartu Riwayat Unit", IsianFilter(barcode = "BC3")).rows.last().last())
        // An unknown barcode gives a one-cell message row rather than an exception.
        assertEquals("Unit dengan barcode X tidak ditemukan", muat("Kartu Riwayat Unit", IsianFilter(barcode = "X")).rows.single().single())
    }

    @Test
    fun `status filter is split on commas, trimmed and upper-cased`() {
        // Blank entries between commas are dropped.
        assertEquals(listOf("PAS", "JADI"), parseFilterStatus(" pas, ,jadi "))
        assertEquals(emptyList(), parseFilterStatus(null))
        // A blank filter gets the all-status label.
        assertEquals("Semua status", labelFilterStatus(" "))
    }

    @Test
    fun `wip age styles only rows still waiting for a result`() {
        // Each pair is an age and whether the SPK still waits for a result. 14 gives warn and 30
        // gives danger. 13, a missing age, a negative age and a row no longer waiting get no
        // style.
        assertEquals(listOf("", "", "warn", "danger", "", ""),
            listOf(13 to true, null to true, 14 to true, 30 to true, 45 to false, -1 to true).map { (u, b) -> gayaBarisUmurWip(u, b) })
    }
}
