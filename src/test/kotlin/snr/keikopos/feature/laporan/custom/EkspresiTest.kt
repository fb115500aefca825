/*
 * Parses expressions against the known names qty, harga and nama and evaluates them over one row
 * or a group of rows. It checks operator precedence, logic, IF, ROUND and aggregates, plus the
 * GalatEkspresi codes thrown while parsing and evaluating.
 */
package snr.keikopos.feature.laporan.custom

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class EkspresiTest {
    private val dikenal = setOf("qty", "harga", "nama")
    /**
     * Row used by hitung: qty 4, harga 10, nama "kopi".
     */
    private val baris = mapOf("qty" to NilaiEkspresi.Num(4.0), "harga" to NilaiEkspresi.Num(10.0), "nama" to NilaiEkspresi.Teks("kopi"))

    private fun hitung(teks: String) = evaluasiBaris(parseEkspresi(teks, dikenal), baris)

    @Test
    fun `row expressions follow precedence, logic, IF and ROUND`() {
        // −(4 − 1) × (10 + 2) = −36. IF is true, so ROUND(10 × 4 / 3, 2) = 13.33. A true
        // comparison yields 1. Dividing by qty − 4 = 0 gives Kosong.
        assertEquals(NilaiEkspresi.Num(7.0), hitung("1 + 2 * 3"))
        assertEquals(NilaiEkspresi.Num(-36.0), hitung("-(qty - 1) * (harga + 2)"))
        assertEquals(NilaiEkspresi.Num(13.33), hitung("IF(qty > 2 AND NOT (nama = \"teh\"), ROUND(harga * qty / 3, 2), -1)"))
        assertEquals(NilaiEkspresi.Num(1.0), hitung("0 OR nama == \"kopi\""))
        assertEquals(NilaiEkspresi.Kosong, hitung("harga / (qty - 4)"))
    }

    @Test
    fun `group expressions aggregate over the member rows`() {
        // The third row's qty is empty.
        val grup = listOf(mapOf("qty" to NilaiEkspresi.Num(2.0)), mapOf("qty" to NilaiEkspresi.Num(6.0)), mapOf("qty" to NilaiEkspresi.Kosong))
        val e = parseEkspresi("SUM(qty) + COUNT(*) * 100 + AVG(qty) + MAX(qty) - MIN(qty)", dikenal)
        // The empty qty is skipped by SUM (8), AVG (4), MAX and MIN but counted by COUNT(*) (3).
        assertEquals(NilaiEkspresi.Num(8.0 + 300 + 4 + 6 - 2), evaluasiGrup(e, grup))
    }

    @Test
    fun `parser and evaluator report their error codes`() {
        fun kode(blok: () -> Unit) = assertFailsWith<GalatEkspresi> { blok() }.kode
        // stok is not in dikenal, unlike a syntax fault.
        assertEquals(EXPR_UNKNOWN_ID, kode { parseEkspresi("stok * 2", dikenal) })
        assertEquals(EXPR_PARSE, kode { parseEkspresi("qty +", dikenal) })
        assertEquals(EXPR_PARSE, kode { parseEkspresi("FOO(qty)", dikenal) })
        assertEquals(EXPR_PARSE, kode { parseEkspresi("SUM(*)", dikenal) })
        assertEquals(EXPR_PARSE, kode { parseEkspresi("IF(qty, 1)", dikenal) })
        // 33 nested parentheses exceed the depth limit.
        assertEquals(EXPR_TOO_DEEP, kode { parseEkspresi("(".repeat(33) + "1" + ")".repeat(33), dikenal) })
        // An aggregate in a row evaluation, a number compared with text, and a bare column in a
        // group evaluation are each rejected.
        assertEquals(EXPR_PARSE, kode { hitung("SUM(qty)") })
        assertEquals(EXPR_PARSE, kode { hitung("qty == nama") })
        assertEquals(EXPR_PARSE, kode { evaluasiGrup(parseEkspresi("qty", dikenal), emptyList()) })
    }

    @Test
    fun `an empty cell equals an empty text and another empty cell`() {
        val kosong = mapOf("qty" to NilaiEkspresi.Kosong, "nama" to NilaiEkspresi.Kosong)
        assertEquals(NilaiEkspresi.Num(1.0), evaluasiBaris(parseEkspresi("nama == \"\"", dikenal), kosong))
        // Two empty cells compare equal even though the same expression over a number and text is
        // rejected.
        assertEquals(NilaiEkspresi.Num(1.0), evaluasiBaris(parseEkspresi("qty == nama", dikenal), kosong))
    }
}
