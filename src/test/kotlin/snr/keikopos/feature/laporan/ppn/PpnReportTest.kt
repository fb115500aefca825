/*
 * Checks the PPN report on a temporary database. KELUARAN reads sales notes and MASUKAN reads
 * purchase notes in the period, each row giving the base, rate and PPN.
 */
package snr.keikopos.feature.laporan.ppn

import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase

class PpnReportTest {
    private val db: KeikoDatabase

    init {
        System.setProperty("keikopos.db", createTempFile("ppn", ".db").toString())
        db = KeikoDatabase.getInstance()
    }

    @Test
    fun `keluaran dari nota jual ber-PPN pada periode`() = runBlocking {
        val sql = "INSERT INTO t_jual_head (no_trx, tanggal, customer, nama_customer, total, ppn_amount, is_deleted) VALUES (?, ?, ?, ?, ?, ?, ?)"
        db.execute(sql, "J1", "2026-03-02 10:00:00", "C1", "Budi", 111000.0, 11000.0, 0)
        db.execute(sql, "J2", "2026-03-03 10:00:00", "C2", "Ani", 50000.0, null, 0)
        db.execute(sql, "J3", "2026-03-04 10:00:00", "C2", "Ani", 50000.0, 0.0, 0)
        db.execute(sql, "J4", "2026-03-05 10:00:00", "C1", "Budi", 111000.0, 11000.0, 1)
        db.execute(sql, "J5", "2026-04-01 10:00:00", "C1", "Budi", 111000.0, 11000.0, 0)
        // Only J1 qualifies: J2 has null PPN, J3 has zero, J4 is deleted and J5 falls in April.
        // Its base is 111.000 − 11.000 = 100.000 and its rate 11.000 / 100.000 = 11%.
        assertEquals(
            listOf(PpnReportRow("J1", "2026-03-02 10:00:00", "Budi", 100000.0, 11.0, 11000.0)),
            muatPpn(PpnReportType.KELUARAN, "2026-03-01", "2026-03-31"),
        )
    }

    @Test
    fun `masukan dari nota beli ber-PPN, tanpa nama pakai kode supplier`() = runBlocking {
        val sql = "INSERT INTO t_beli_head (no_trx, tanggal, supplier, nama_supplier, total, ppn_amount) VALUES (?, ?, ?, ?, ?, ?)"
        db.execute(sql, "B1", "2026-03-10 08:00:00", "S1", "", 224000.0, 24000.0)
        db.execute(sql, "B2", "2026-03-11 08:00:00", "S2", "Sumber", 90000.0, null)
        val hasil = muatPpn(PpnReportType.MASUKAN, "2026-03-01", "2026-03-31")
        // B1 has an empty supplier name, so its code S1 is shown, with 224.000 − 24.000 = 200.000
        // and 24.000 / 200.000 = 12%. B2, with null PPN, is left out.
        assertEquals(listOf(PpnReportRow("B1", "2026-03-10 08:00:00", "S1", 200000.0, 12.0, 24000.0)), hasil)
    }
}
