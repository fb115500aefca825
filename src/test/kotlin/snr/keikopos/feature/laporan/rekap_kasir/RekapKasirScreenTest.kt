/*
 * Renders the cashier recap HTML for one record and checks the page start and the header with
 * cashier and date. It also checks amounts with dot grouping, a negative difference, and Modal,
 * not passed in, shown as 0.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import kotlin.test.Test
import kotlin.test.assertTrue
import snr.keikopos.models.RSalesDailyUser

class RekapKasirScreenTest {
    @Test
    fun `cetak rekap memuat kasir dan tiap komponen`() {
        val html = rekapKasirHtml(RSalesDailyUser(id = "R1", userId = "ani", tanggal = "2026-03-02 00:00:00", jual = 1500000.0, selisih = -2500.0))
        assertTrue(html.startsWith("<!DOCTYPE html>"))
        assertTrue("Kasir ani — 02/03/2026 00:00" in html)
        assertTrue("<td>Penjualan</td><td class=\"right\">1.500.000</td>" in html)
        assertTrue("<td>Selisih</td><td class=\"right\">-2.500</td>" in html)
        assertTrue("<td>Modal</td><td class=\"right\">0</td>" in html)
    }
}
