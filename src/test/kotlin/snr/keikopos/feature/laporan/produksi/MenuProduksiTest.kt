/*
 * Checks the production report menu against one data set of four work orders. Each test loads a
 * report by title through menuUnit and compares the formatted cells, subtotals and footers with
 * figures derived from the seed. Material value comes from quantity times the item's HPP, and
 * partner debt from fee, claim and payments. The totals tests show that sums are made on the
 * amounts, so a fraction such as ,5 survives into the footers.
 */
package snr.keikopos.feature.laporan.produksi

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.IsianFilter
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.helper.menuUnit

/**
 * March 2024, rekanan Ani (R1). SPK1 (completed): roll U3 (40 m Kain, WIP) and 100 Kancing sent, overhead 250.000,
 * 20 Kaos received (agreed 3.000.000, material handed 1.000.000), fee 1.500.000, paid 1.000.000 (PPh 23 20.000),
 * claim 100.000 for 2 rejects. SPK2 (in progress): 10 m Kain, 5 Kaos received, fee 2.250.000,5, nothing paid.
 * SPK3: in-house, 10 Kancing. SPK4 (April): fee 300.000, paid in full.
 */
class MenuProduksiTest {
    private val maret = IsianFilter(dari = "2024-03-01", sampai = "2024-03-31")

    init {
        System.setProperty("keikopos.db", File(createTempDirectory("produksi").toFile(), "keikopos.db").path)
        runBlocking {
            val db = KeikoDatabase.getInstance()
            listOf(
                "INSERT INTO t_barang (kode, nama, hpp) VALUES ('KAIN', 'Kain Katun', 20000), ('KAOS', 'Kaos Jadi', 0), ('KANCING', 'Kancing', 500)",
                "INSERT INTO t_barang_varian (id, kode_barang, nilai1, nilai2) VALUES ('V1', 'KAOS', 'M', 'Merah')",
                "INSERT INTO t_barang_unit (id, kode_barang, barcode, status, stok, hpp) VALUES ('U3', 'KAIN', 'BC3', 'WIP', 40, 20000)",
                "INSERT INTO t_production_partner (id, nama) VALUES ('R1', 'Ani')",
                "INSERT INTO t_production_order (no_spk, tanggal, tgl_kirim, tgl_terima, status, tipe_produksi, rekanan_id, no_nota, kode_produk, lokasi, " +
                    "qty_rencana, qty_selesai, fee_rekanan, jasa_dibayar, klaim_rekanan, nilai_nota) VALUES " +
                    "('SPK1', '2024-03-03 08:00:00', '2024-03-03 08:00:00', '2024-03-20 08:00:00', 'COMPLETED', 'TITIP', 'R1', 'N1', 'KAOS', 'GUDANG', 20, 20, 1500000, 1000000, 100000, 2500000), " +
                    "('SPK2', '2024-03-05 08:00:00', '2024-03-05 08:00:00', '2024-03-25 08:00:00', 'IN_PROGRESS', 'TITIP', 'R1', 'N2', 'KAOS', 'GUDANG', 10, 5, 2250000.5, 0, 0, 3000000), " +
                    "('SPK3', '2024-03-07 08:00:00', NULL, NULL, 'OPEN', 'IN_HOUSE', NULL, NULL, 'KAOS', 'TOKO', 10, 0, 0, 0, 0, 0), " +
                    "('SPK4', '2024-04-02 08:00:00', '2024-04-02 08:00:00', '2024-04-05 08:00:00', 'COMPLETED', 'TITIP', 'R1', 'N4', 'KAOS', 'GUDANG', 5, 5, 300000, 300000, 0, 0)",
                "INSERT INTO t_production_material (no_spk, tanggal, kode_bahan, unit_id, qty, qty_dikirim, satuan) VALUES " +
                    "('SPK1', '2024-03-03 08:00:00', 'KAIN', 'U3', 40, 40, 'M'), ('SPK1', '2024-03-03 08:00:00', 'KANCING', NULL, 100, 0, 'PCS'), " +
                    "('SPK2', '2024-03-05 08:00:00', 'KAIN', NULL, 10, 10, 'M'), ('SPK3', '2024-03-07 08:00:00', 'KANCING', NULL, 10, 0, 'PCS')",
                "INSERT INTO t_production_overhead (no_spk, nama, biaya) VALUES ('SPK1', 'Listrik', 250000)",
                "INSERT INTO t_production_plan (no_spk, kode_produk, varian_id, qty_rencana) VALUES ('SPK1', 'KAOS', 'V1', 20)",
                "INSERT INTO t_production_result (no_spk, tanggal, kode_produk, varian_id, qty, harga_kesepakatan, nilai_serah) VALUES " +
                    "('SPK1', '2024-03-20 08:00:00', 'KAOS', 'V1', 20, 3000000, 1000000), ('SPK2', '2024-03-25 08:00:00', 'KAOS', NULL, 5, 750000, 200000)",
                "INSERT INTO t_production_payment (no_spk, tanggal, jumlah, pph23) VALUES ('SPK1', '2024-03-21 08:00:00', 1000000, 20000)",
                "INSERT INTO t_production_return (no_spk, tanggal, qty, nilai_klaim) VALUES ('SPK1', '2024-03-22 08:00:00', 2, 100000)",
            ).forEach { db.execute(it) }
        }
    }

    /**
     * single() requires exactly one entry in menuUnit with the title.
     */
    private fun muat(judul: String, f: IsianFilter = maret): ListReportData = menuUnit.single { it.judul == judul }.muat!!(f)

    @Test
    fun `laporan spk lists each order with its material, overhead, plan and result`() {
        // TITIP keeps SPK1 and SPK2, since SPK3 is in-house and SPK4 lies in April.
        val d = muat("Laporan SPK", maret.copy(tipeProduksi = "TITIP"))
        assertEquals(2, d.groups.size)
        val g = d.groups[0]
        // For SPK1, 40 m × 20.000 = 800.000 and 100 × 500 = 50.000, plus the overhead row of
        // 250.000.
        assertEquals(listOf(listOf("KAIN", "Kain Katun", "40", "M", "20.000", "800.000"), listOf("KANCING", "Kancing", "100", "PCS", "500", "50.000"),
            listOf("", "Listrik", "", "", "", "250.000")), g.detailRows)
        // HPP per unit is (800.000 + 50.000 + 250.000) / 20 = 55.000, without the partner fee.
        // COMPLETED prints as SELESAI.
        assertEquals(listOf("Rekanan: Ani", "Produk 1: Kaos Jadi (20) [M / Merah]", "Hasil 1: Kaos Jadi (20) [M / Merah]", "HPP/Unit: 55.000", "Status: SELESAI"),
            g.headData.filter { it.startsWith("Rekanan") || it.startsWith("Produk") || it.startsWith("Hasil ") || it.startsWith("HPP") || it.startsWith("Status") })
    }

    @Test
    fun `utang rekanan shows fee, claim, payment and what is left per order`() {
        val d = muat("Utang Rekanan")
        // Left to pay is fee − claim − paid, with PPh 23 only shown: 1.500.000 − 100.000 −
        // 1.000.000 = 400.000. SPK2 keeps its fee of 2.250.000,5. The date column is the receipt
        // date.
        assertEquals(listOf(
            listOf("SPK1", "N1", "2024-03-20 08:00:00", "Kaos Jadi", "1.500.000", "100.000", "1.000.000", "20.000", "400.000", "BELUM LUNAS"),
            listOf("SPK2", "N2", "2024-03-25 08:00:00", "Kaos Jadi", "2.250.000,5", "0", "0", "0", "2.250.000,5", "BELUM LUNAS"),
        ), d.groups.single().detailRows)
    }

    @Test
    fun `utang rekanan status LUNAS keeps only the paid orders`() {
        // The range runs into April so SPK4 counts, and the status filter matches lunas in lower
        // case too.
        val rows = { status: String -> muat("Utang Rekanan", maret.copy(sampai = "2024-04-30", status = status)).groups.flatMap { it.detailRows }.map { it[0] } }
        // SPK4's fee of 300.000 is fully paid.
        assertEquals(listOf("SPK4"), rows("lunas"))
        assertEquals(listOf("SPK1", "SPK2"), rows("BELUM LUNAS"))
    }

    @Test
    fun `rekanan lengkap filters rows by payment status and totals only those rows`() {
        // SEBAGIAN keeps only SPK1, which is paid in part, since SPK2 has nothing paid.
        val d = muat("Rekanan Lengkap", maret.copy(status = "SEBAGIAN"))
        // 140 is the material quantity 40 + 100, and 400.000 is left to pay as in the debt report.
        assertEquals(listOf(listOf("SPK1", "N1", "2024-03-03 08:00:00", "2024-03-20 08:00:00", "Kaos Jadi", "20 → 20", "1 roll", "140", "2.500.000",
            "1.500.000", "1.000.000", "20.000", "100.000", "400.000", "SEBAGIAN", "1 roll", "40", "1 tahap", "1x", "2 pcs")), d.groups.single().detailRows)
        assertEquals("Total SPK: 1 nota", d.groups.single().headData[1])
        assertEquals("Fee Rekanan: 1.500.000", d.groups.single().headData[5])
        // The subtotal and footer add only the kept row.
        assertEquals(listOf("2.500.000", "1.500.000", "1.000.000"), d.groups.single().subtotalRow.subList(8, 11))
        assertEquals(listOf("2.500.000", "1.500.000", "1.000.000"), d.footers.subList(8, 11))
    }

    @Test
    fun `selisih serah terima is the agreed price less the material handed over`() {
        val d = muat("Selisih Serah Terima")
        // The difference is the agreed price less the material handed over: 3.000.000 − 1.000.000
        // and 750.000 − 200.000.
        assertEquals(listOf(
            listOf("2024-03-20 08:00:00", "SPK1", "N1", "Ani", "Kaos Jadi", "20", "3.000.000", "1.000.000", "2.000.000"),
            listOf("2024-03-25 08:00:00", "SPK2", "N2", "Ani", "Kaos Jadi", "5", "750.000", "200.000", "550.000"),
        ), d.rows)
        // The totals are 20 + 5 pieces, 3.750.000, 1.200.000 and 2.550.000.
        assertEquals(listOf("", "", "", "", "TOTAL", "25", "3.750.000", "1.200.000", "2.550.000"), d.footers)
    }

    @Test
    fun `production totals add the amounts, not their printed text`() {
        val utang = muat("Utang Rekanan")
        val jumlah = listOf("3.750.000,5", "100.000", "1.000.000", "20.000", "2.650.000,5")
        // Fees are 1.500.000 + 2.250.000,5 = 3.750.000,5, and left to pay is 400.000 + 2.250.000,5
        // = 2.650.000,5.
        assertEquals(jumlah, utang.groups.single().subtotalRow.subList(4, 9))
        assertEquals(jumlah, utang.footers.subList(4, 9))
        val lengkap = muat("Rekanan Lengkap")
        // The invoice value is 2.500.000 + 3.000.000, and the PPh 23 column shows a dash in the
        // footer.
        assertEquals(listOf("5.500.000", "3.750.000,5", "1.000.000", "-", "100.000", "2.650.000,5"), lengkap.footers.subList(8, 14))
        // All three March orders count: material 40 + 100 + 10 + 10 = 160, and value 1.100.000 +
        // 10 × 20.000 + 10 × 500 = 1.305.000.
        assertEquals(listOf("GRAND TOTAL", "", "160", "", "", "1.305.000"), muat("Laporan SPK").footers)
    }
}
