/*
 * Checks the tax package workbook written by tulisPaketPajak, and two of its section builders. The
 * constructor points the database and the report directory at temporary locations. It then loads
 * one month of data: two sales with PPN included, one purchase with PPN, an expense journal and a
 * revenue journal. The tests reopen the written file with POI and find rows by a label cell. They
 * compare the cells' text forms, so numbers appear as POI prints doubles, such as 220000.0.
 */
package snr.keikopos.feature.laporan.pajak

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.shared.repository.RepositorySwitcher

class PaketPajakTest {
    /**
     * Assigned in the constructor, only after both system properties are set.
     */
    private val db: KeikoDatabase

    init {
        System.setProperty("keikopos.db", createTempFile("paketpajak", ".db").toString())
        // The directory the package file is written to.
        System.setProperty("keikopos.reportDir", createTempDirectory("paketpajak").toString())
        db = KeikoDatabase.getInstance()
        runBlocking {
            db.execute("INSERT INTO t_perusahaan (na_per, alamat, tlp) VALUES ('Toko Maju', 'Jl. Satu', '0123')")
            db.execute("INSERT INTO t_akun (kode_akun, nama, nama_category) VALUES ('1111', 'Kas', 'AKTIVA'), ('4111', 'Penjualan', 'PENDAPATAN'), ('5111', 'Biaya Jasa Servis', 'BIAYA')")
            // Each sale is 1.110.000 including 110.000 PPN, so 1.000.000 before tax.
            db.execute("INSERT INTO t_jual_head (no_trx, tanggal, customer, nama_customer, total, ppn_amount, tipe_ppn) VALUES ('J1', '2025-03-05 10:00:00', 'C1', 'Budi', 1110000, 110000, 'INCLUDE'), ('J2', '2025-03-06 10:00:00', 'C1', 'Budi', 1110000, 110000, 'INCLUDE')")
            db.execute("INSERT INTO t_beli_head (no_trx, tanggal, total, ppn_amount) VALUES ('B1', '2025-03-06 10:00:00', 555000, 55000)")
            db.execute("INSERT INTO t_jurnal_head (id, no_trx, tanggal, keterangan) VALUES (1, 'JU1', '2025-03-07 00:00:00', 'Servis AC'), (2, 'JU2', '2025-03-08 00:00:00', 'Jual')")
            // Journal 1 books the 300.000 service expense paid from cash; journal 2 books
            // 2.000.000 of revenue into cash.
            db.execute("INSERT INTO t_jurnal_detail (head_id, idx, kode_akun, debet, kredit) VALUES (1, 0, '5111', 300000, 0), (1, 1, '1111', 0, 300000), (2, 0, '1111', 2000000, 0), (2, 1, '4111', 0, 2000000)")
        }
    }

    private fun buka(path: String) = XSSFWorkbook(File(path).inputStream())
    /**
     * Returns the text of every cell in the first row that holds a cell equal to the label, or
     * null if no row does.
     */
    private fun baris(s: Sheet, label: String) =
        s.firstOrNull { r -> r.any { it.toString() == label } }?.map { it.toString() }

    @Test
    fun `paket pajak masa PKP menulis sheet dengan angka periode`() = runBlocking {
        val progres = mutableListOf<ProgresPajak>()
        // The callback fires for each sheet, and the calls are collected to compare with the
        // workbook.
        val path = tulisPaketPajak(RepositorySwitcher(), "2025-03-01", "2025-03-31", ProfilPajak(pkp = true)) { progres += it }
        buka(path).use { wb ->
            val nama = (0 until wb.numberOfSheets).map { wb.getSheetName(it) }
            // Progress reports come in the same order as the sheets.
            assertEquals(progres.map { it.namaSheet }, nama)
            assertEquals(nama.size, progres.last().tahap)
            // 110.000 + 110.000 = 220.000 of output PPN.
            assertEquals(listOf("PPN Keluaran", "220000.0"), baris(wb.getSheet("Kewajiban Masa"), "PPN Keluaran")?.take(2))
            // 220.000 of output less 55.000 of input leaves 165.000 to pay.
            assertEquals("165000.0", baris(wb.getSheet("Rekap PPN"), "PPN Kurang / Lebih Bayar")?.get(1))
            // Customer code, name, NPWP shown as "-", 2 notes, 2.000.000 before tax and 220.000
            // PPN.
            assertEquals(listOf("C1", "Budi", "-", "2.0", "2000000.0", "220000.0"), baris(wb.getSheet("Rekap Pembeli & NPWP"), "C1"))
            // March final PPh is 2.000.000 × 0,5% = 10.000, in the seventh cell.
            assertEquals("10000.0", baris(wb.getSheet("PPh Final UMKM"), "Maret")?.get(6))
            assertEquals("1111 - Kas", baris(wb.getSheet("Biaya Operasional"), "2025-03-07")?.get(5))
            // 2.000.000 of revenue less the 300.000 expense.
            assertEquals("1700000.0", baris(wb.getSheet("Laba Rugi"), "LABA BERSIH")?.last())
        }
    }

    @Test
    fun `penjualan kredit masuk kategori Kredit, bukan Lain-lain`() {
        // A credit sale gets its own category: one note worth 500.000, with 0 in the last cell.
        val b = bagianPenjualanPerMetode(listOf(BarisPenjualanMetode("Kredit", jumlahNota = 1, nilai = 500000.0)), ::formatReportNumber)
        assertEquals(listOf(listOf("Kredit", "", "1", "500.000", "0")), b.rows)
    }

    @Test
    fun `PPh 21 belum disetor berstatus BELUM SETOR, bukan NIHIL`() {
        val b = bagianKewajibanMasa(KewajibanMasa(pkp = false, finalUmkm = false, pph21 = 200000.0), 11, 2026, ::formatReportNumber)
        // With nothing deposited, the 200.000 stays owed and is marked BELUM SETOR, not NIHIL.
        assertEquals(listOf("200.000", "0", "200.000", "BELUM SETOR"), b.rows.first { it[0] == "PPh 21 dipotong (gaji)" }.subList(1, 5))
    }

    @Test
    fun `paket pajak tahunan non-PKP tanpa rekap PPN`() = runBlocking {
        // The default profile gives a non-PKP annual package.
        val path = tulisPaketPajak(RepositorySwitcher(), "2025-01-01", "2025-12-31", ProfilPajak(jenisSpt = JenisSpt.TAHUNAN))
        buka(path).use { wb ->
            assertEquals(13, wb.numberOfSheets)
            assertFalse((0 until wb.numberOfSheets).any { wb.getSheetName(it) == "Rekap PPN" })
            assertEquals("Non-PKP", baris(wb.getSheet("Identitas"), "Status PPN")?.get(1))
            // March's two sales are grouped under their month key.
            assertEquals(listOf("2025-03", "2.0", "2000000.0"), baris(wb.getSheet("Penjualan per Bulan"), "2025-03")?.let { listOf(it[0], it[1], it[2]) })
            // Expense account 5111 totals its single 300.000 entry, in the fifth cell.
            assertEquals(listOf("5111", "Biaya Jasa Servis", "300000.0"), baris(wb.getSheet("Rekap Biaya per Akun"), "5111")?.let { listOf(it[0], it[1], it[4]) })
        }
    }
}
