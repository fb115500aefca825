/*
 * Checks that gabungBaris joins child source rows to parent rows by key, keeping unmatched
 * parents, that saranLink proposes the sales-to-item key pair, and that a join growing past its
 * row limit throws.
 */
package snr.keikopos.feature.laporan.custom

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class GabungSumberTest {
    @Test
    fun `gabungBaris joins parent rows to every matching child and keeps unmatched parents`() {
        val sumber = listOf(
            SumberSpec("a", "PenjualanBaris"),
            SumberSpec("b", "MasterBarang", induk = "a", kunciInduk = "kodeBarang", kunci = "kode"),
        )
        // Builds the joined column list from the spec's sources; the joined rows' keys follow it.
        val skema = skemaGabungan(CustomReportSpec(datasetId = "PenjualanBaris", sumber = sumber))!!
        val hasil = gabungBaris(
            sumber, skema,
            mapOf(
                "a" to listOf(mapOf("noTrx" to "J1", "kodeBarang" to "B1"), mapOf("noTrx" to "J2", "kodeBarang" to "B9")),
                "b" to listOf(mapOf("kode" to "B1", "nama" to "Kopi"), mapOf("kode" to "B1", "nama" to "Kopi Lama")),
            ),
        )
        // J1's item B1 matches two master rows, so J1 yields two rows. J2's B9 matches none and
        // keeps one row with an empty b.nama.
        assertEquals(listOf("J1" to "Kopi", "J1" to "Kopi Lama", "J2" to ""), hasil.map { it["a.noTrx"] to it["b.nama"] })
        assertEquals(skema.kolom.map { it.key }, hasil.first().keys.toList())
        assertEquals(listOf(PasanganLink("kodeBarang", "kode")), saranLink(datasetKatalog("PenjualanBaris")!!, datasetKatalog("MasterBarang")!!))
    }

    @Test
    fun `gabungBaris stops when the join grows past 200000 rows`() {
        val katalog = listOf(
            DatasetDef("P", "P", "", listOf(KolomDef("k", "K", KolomTipe.TEKS, false))),
            DatasetDef("C", "C", "", listOf(KolomDef("k", "K", KolomTipe.TEKS, false)), kunciUnik = setOf("k")),
        )
        val sumber = listOf(SumberSpec("p", "P"), SumberSpec("c", "C", induk = "p", kunciInduk = "k", kunci = "k"))
        val skema = skemaGabungan(CustomReportSpec(datasetId = "P", sumber = sumber), katalog)!!
        // Two parents each match 100.001 children: 200.002 rows, just over the 200.000 limit.
        val anak = List(100_001) { mapOf("k" to "1") }
        val e = assertFailsWith<GabungTerlaluBesarException> {
            gabungBaris(sumber, skema, mapOf("p" to listOf(mapOf("k" to "1"), mapOf("k" to "1")), "c" to anak))
        }
        assertEquals(200_000, e.batas)
    }
}
