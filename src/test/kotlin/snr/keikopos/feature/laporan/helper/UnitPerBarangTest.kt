/*
 * Checks two unit reports from menuUnit on a small fixture of three units in one location. An
 * empty filter is used, so no date range applies. Aging Unit must give each item its own group and
 * subtotal. Stok Unit per Kode Produksi must name the sale behind a partly sold unit.
 */
package snr.keikopos.feature.laporan.helper

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.IsianFilter

/** Kain rolls A1 (oldest) and A2 (newest) around Kaos roll B1, which is PARTIAL: 2 of its 5 pcs went to Toko Baju on J1. */
class UnitPerBarangTest {
    init {
        // The database path is set first, in a new temporary directory. By creation time, the Kaos
        // unit falls between the two Kain rolls.
        System.setProperty("keikopos.db", File(createTempDirectory("unitbarang").toFile(), "keikopos.db").path)
        runBlocking {
            val db = KeikoDatabase.getInstance()
            listOf(
                "INSERT INTO t_barang (kode, nama) VALUES ('KAIN', 'Kain Katun'), ('KAOS', 'Kaos Jadi')",
                "INSERT INTO t_barang_unit (id, kode_barang, nama, barcode, lokasi, status, kode_produksi, created, stok, hpp) VALUES " +
                    "('A1', 'KAIN', 'Roll 1', 'BA1', 'TOKO', 'TERSEDIA', 'KP1', '2024-02-01 09:00:00', 10, 1000), " +
                    "('B1', 'KAOS', 'Kaos', 'BB1', 'TOKO', 'PARTIAL', 'KP2', '2024-02-10 09:00:00', 3, 2000), " +
                    "('A2', 'KAIN', 'Roll 2', 'BA2', 'TOKO', 'TERSEDIA', 'KP1', '2024-02-20 09:00:00', 20, 1000)",
                "INSERT INTO t_jual_head (no_trx, tanggal, customer, nama_customer, total) VALUES ('J1', '2024-03-10 11:00:00', 'C1', 'Toko Baju', 40000)",
                "INSERT INTO t_jual_detail (no_trx, idx, tanggal, kode_barang, unit_id, qty, sub_total) VALUES ('J1', 1, '2024-03-10 11:00:00', 'KAOS', 'B1', 2, 40000)",
            ).forEach { db.execute(it) }
        }
    }

    /**
     * The default IsianFilter lets in units created in any month.
     */
    private fun muat(judul: String, f: IsianFilter = IsianFilter()) = menuUnit.single { it.judul == judul }.muat!!(f)

    @Test
    fun `aging unit gives one group per item, oldest first, each with its sub total`() {
        val d = muat("Aging Unit")
        // Rows within a group run oldest first, and the Kain group comes first here.
        assertEquals(listOf(listOf("BA1", "BA2"), listOf("BB1")), d.groups.map { g -> g.detailRows.map { r -> r.first { it.startsWith("B") } } })
        // The subtotal cell is found through the Stok header's index: 10 + 20 = 30 for Kain and 3
        // for Kaos.
        assertEquals(listOf("30", "3"), d.groups.map { g -> g.subtotalRow[g.detailHeaders.indexOf("Stok")] })
    }

    @Test
    fun `a partly sold roll shows its sales note and customer`() {
        val d = muat("Stok Unit per Kode Produksi", IsianFilter(barang = "KAOS"))
        // The partly sold unit's info blocks end with the sale number and the customer name from
        // its sale line.
        assertEquals(listOf("NoTrx: J1", "Note: Toko Baju"), d.infoBlocks.takeLast(2))
    }
}
