/*
 * Checks that susunKartuMutasi turns per-party movement lists into a card for a period: an opening
 * balance row, dated movements with a running balance and a closing totals row. Parties with
 * nothing to show are left out.
 */
package snr.keikopos.feature.laporan.kartu

import kotlin.test.Test
import kotlin.test.assertEquals

class SusunKartuMutasiTest {
    /**
     * Truncates to a whole number, so the expected cells have no decimals.
     */
    private fun fmt(v: Double) = v.toInt().toString()

    @Test
    fun `running balance starts from the locked opening plus earlier movements and skips idle parties`() {
        val lawan = listOf(
            MutasiLawan("Ani", listOf(
                MutasiKartu("2026-03-09 10:00:00", "J2", "NOTA", 30.0, 0.0),
                MutasiKartu("2026-02-20 10:00:00", "J1", "NOTA", 50.0, 0.0),
                MutasiKartu("2026-03-02 10:00:00", "P1", "PEMBAYARAN", 0.0, 45.0),
                MutasiKartu("2026-04-01 10:00:00", "J3", "NOTA", 99.0, 0.0),
            ), saldoAwalTerkunci = 10.0),
            MutasiLawan("Budi", emptyList(), saldoAwalTerkunci = 0.0),
            MutasiLawan("Citra", emptyList(), saldoAwalTerkunci = -5.0),
        )
        // Movements before the period start add to the opening balance; those after its end are
        // dropped.
        val d = susunKartuMutasi("KARTU", lawan, "2026-03-01", "2026-03-31", "Customer", "Debit", "Kredit", ::fmt, "2026-01-01")
        // The party with a zero opening and no movements is left out; the one with an opening of
        // −5 stays.
        assertEquals(listOf("Ani", "Citra"), d.groups.map { it.headData[0] })
        // Opening: the locked 10 plus 50 from the earlier note gives 60. The payment of 45 leaves
        // 15, and the note of 30 brings 45. The later note is excluded, and the closing row sums
        // only in-period debits and credits, 30 and 45.
        assertEquals(listOf(
            listOf("2026-03-01", "-", "SALDO AWAL", "", "", "60"),
            listOf("2026-03-02", "P1", "PEMBAYARAN", "", "45", "15"),
            listOf("2026-03-09", "J2", "NOTA", "30", "", "45"),
            listOf("2026-03-31", "-", "SALDO AKHIR", "30", "45", "45"),
        ), d.groups[0].detailRows)
        // With no movements, the opening of −5 carries unchanged to the closing row.
        assertEquals(listOf("-5", "-5"), d.groups[1].detailRows.map { it.last() })
    }
}
