/*
 * Checks the tax deposit rules. AturanSetorPajak.ringkas turns an obligation and the deposits made
 * into a status, remainder, note and due dates. hitungPphFinal applies the final PPh turnover
 * limit and exemption, and KewajibanMasa totals what is due for the month. The last test saves
 * deposit journals to a fresh database and reads back only the one that matches its period and is
 * still active.
 */
package snr.keikopos.feature.laporan.pajak

import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.shared.repository.RepositorySwitcher

class AturanSetorPajakTest {
    /**
     * The period every deposit below is for, unless overridden.
     */
    private val masa = PeriodeSetor(12, 2025)
    /**
     * Deposit builder; only type, period and amount vary between cases.
     */
    private fun setor(jumlah: Double, jenis: JenisPajak = JenisPajak.PPN, m: PeriodeSetor = masa) =
        SetoranPajak("2026-01-10", jenis, m, jumlah, "", "J")

    @Test
    fun `ringkas memberi status dan jatuh tempo masa berikutnya`() {
        fun status(kewajiban: Double, vararg s: SetoranPajak) = AturanSetorPajak.ringkas(JenisPajak.PPN, kewajiban, s.toList(), masa)
        // Nothing owed and nothing paid gives NIHIL.
        assertEquals(StatusSetor.NIHIL, status(0.0).status)
        // Both deposits are ignored, one for another tax type and one for another period, so the
        // 100 stays unpaid.
        assertEquals(StatusSetor.BELUM, status(100.0, setor(50.0, JenisPajak.PPH21), setor(50.0, m = PeriodeSetor(11, 2025))).status)
        // 30 + 20 = 50 of 100 is partial.
        assertEquals(StatusSetor.SEBAGIAN, status(100.0, setor(30.0), setor(20.0)).status)
        // 150 against 100 gives LUNAS, with the remainder floored at 0 and the extra 50 noted.
        val lebih = status(100.0, setor(150.0))
        assertEquals(listOf(StatusSetor.LUNAS, 0.0), listOf(lebih.status, lebih.sisa))
        assertEquals("Kelebihan setor Rp 50", lebih.catatan)
        // PPN is paid and reported by the end of the month after the period.
        assertEquals("Akhir Januari 2026" to "Akhir Januari 2026", lebih.jatuhTempoSetor to lebih.jatuhTempoLapor)
        val p21 = AturanSetorPajak.ringkas(JenisPajak.PPH21, 10.0, emptyList(), masa)
        // PPh 21 has separate days for paying and for reporting, the 10th and the 20th.
        assertEquals("10 Januari 2026" to "20 Januari 2026", p21.jatuhTempoSetor to p21.jatuhTempoLapor)
    }

    @Test
    fun `PPh final menguji batas 4,8 miliar dan pembebasan OP`() {
        val batas = hitungPphFinal(listOf(OmzetBulan(1, 1, 4_800_000_000.0)))
        assertFalse(batas.lewatBatas)
        assertEquals(24_000_000.0, batas.total)
        // Extra turnover carried in from elsewhere, here just 1, pushes the same month over the
        // limit.
        assertTrue(hitungPphFinal(listOf(OmzetBulan(1, 1, 4_800_000_000.0)), omzetAgregat = 1.0).lewatBatas)
        // With the individual exemption, the first month's 450 million is untaxed. The second
        // month nets 120 − 20 = 100 million, bringing the year to 550 million, and 50 million ×
        // 0,5% = 250.000 is taxed. This fits a 500 million exempt amount.
        val op = hitungPphFinal(listOf(OmzetBulan(1, 1, 450_000_000.0), OmzetBulan(2, 1, 120_000_000.0, retur = 20_000_000.0)), pembebasanOp = true)
        assertEquals(listOf(0.0, 250_000.0), op.perBulan.map { it.second })
    }

    @Test
    fun `total setor kewajiban masa`() {
        val k = KewajibanMasa(pkp = true, finalUmkm = false, ppnKeluaran = 1000.0, ppnMasukan = 1500.0,
            pph23Rekanan = 150.0, pph23Ekspedisi = 50.0, pphFinal = 999.0, pph21 = 100.0)
        // Input PPN of 1500 exceeds output of 1000, so PPN adds nothing. Final PPh is left out
        // when finalUmkm is false, leaving 150 + 50 + 100 = 300.
        assertEquals(300.0, k.totalSetor)
        // 1000 + 150 + 50 + 999 + 100 = 2299.
        assertEquals(2299.0, k.copy(ppnMasukan = 0.0, finalUmkm = true).totalSetor)
        // Without PKP status PPN drops out: 200 + 999 + 100 = 1299.
        assertEquals(1299.0, k.copy(pkp = false, ppnMasukan = 0.0, finalUmkm = true).totalSetor)
    }

    @Test
    fun `jurnal setor kembali terbaca sebagai setoran masanya`() = runBlocking {
        // The database path is set inside this test, before the instance is fetched.
        System.setProperty("keikopos.db", createTempFile("jurnalsetor", ".db").toString())
        val db = KeikoDatabase.getInstance()
        val baris = BarisKewajibanLayar(AturanSetorPajak.ringkas(JenisPajak.PPH23_EKSPEDISI, 500.0, emptyList(), masa), "2221021004", "Hutang PPh 23", true)
        // The returned number identifies the journal. The reference is passed padded with spaces
        // and comes back trimmed.
        val no = simpanSetoranPajak(baris, masa, 500.0, " 0123ABC ", AkunEntity("1112", "Bank"), "2026-01-09")
        // A deposit for the next period, which the read for the December period must skip.
        simpanSetoranPajak(baris, PeriodeSetor(1, 2026), 70.0, "", AkunEntity("1112", "Bank"), "2026-01-20")
        simpanSetoranPajak(baris, masa, 30.0, "", AkunEntity("1112", "Bank"), "2026-01-21")
        // Soft-deletes the 30 deposit. The first journal is excluded by its number, so it stays
        // active.
        db.execute("UPDATE t_jurnal_head SET is_deleted = 1 WHERE no_trx <> ? AND nominal = 30", no)
        // Only the first deposit remains after filtering by period and by the deleted flag.
        assertEquals(
            listOf(SetoranPajak("2026-01-09", JenisPajak.PPH23_EKSPEDISI, masa, 500.0, "0123ABC", no)),
            muatSetoranPajak(RepositorySwitcher(), masa),
        )
    }
}
