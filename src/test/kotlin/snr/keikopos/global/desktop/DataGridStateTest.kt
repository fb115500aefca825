/*
 * Tests DataGridState, a generic grid model built from column definitions, a row key and a
 * function giving each cell its display text plus a number for numeric columns. Each test creates
 * a fresh state, then checks sorting with urutkan, narrowing with cari, column totals, and the
 * round trip of column order and visibility through encodeTataLetak and applyTataLetak.
 */
package snr.keikopos.global.desktop

import kotlin.test.Test
import kotlin.test.assertEquals

class DataGridStateTest {
    private data class Baris(val kode: String, val nama: String, val nilai: Double, val disc: Double)

    /**
     * Numbers are chosen so numeric order (3, 20, 100) differs from text order ("100.0", "20.0",
     * "3.0").
     */
    private val data = listOf(Baris("A", "Kopi", 100.0, 1.0), Baris("B", "teh", 20.0, 2.0), Baris("C", "Susu", 3.0, 3.0))

    /**
     * kode cannot be hidden; disc starts hidden and is excluded from totals.
     */
    private fun state() = DataGridState<Baris>(
        kolom = listOf(
            DataGridColumn("kode", "Kode", bisaDisembunyikan = false),
            DataGridColumn("nama", "Nama"),
            DataGridColumn("nilai", "Nilai", tipe = DataGridTipe.ANGKA),
            DataGridColumn("disc", "Disc", tipe = DataGridTipe.ANGKA, tampil = false, total = false),
        ),
        rowKey = { it.kode },
        nilai = { b, k ->
            when (k) {
                "kode" -> DataGridNilai(b.kode)
                "nama" -> DataGridNilai(b.nama)
                "nilai" -> DataGridNilai(b.nilai.toString(), b.nilai)
                else -> DataGridNilai(b.disc.toString(), b.disc)
            }
        },
    )

    @Test
    fun `angka diurutkan menurut nilai, teks tanpa membedakan huruf, klik kedua membalik`() {
        val s = state()
        s.urutkan("nilai")
        // The first call sorts ascending by number: C 3, B 20, A 100.
        assertEquals(listOf("C", "B", "A"), s.baris(data).map { it.kode })
        s.urutkan("nilai")
        assertEquals(listOf("A", "B", "C"), s.baris(data).map { it.kode })
        s.urutkan("nama")
        // Switching to a new column starts ascending again.
        assertEquals(listOf("Kopi", "Susu", "teh"), s.baris(data).map { it.nama })
    }

    @Test
    fun `cari mempersempit baris lewat kolom yang tampil`() {
        val s = state()
        s.cari = "SU"
        // "SU" matches "Susu" regardless of case.
        assertEquals(listOf("C"), s.baris(data).map { it.kode })
        s.cari = "2.0" // hanya ada di kolom disc yang tersembunyi
        assertEquals(emptyList(), s.baris(data))
    }

    @Test
    fun `total menjumlah kolom yang didaftar kecuali total = false`() {
        // disc is requested but skipped because total = false. 100 + 20 + 3 = 123.
        assertEquals(mapOf("nilai" to 123.0), state().total(data, listOf("nilai", "disc")))
    }

    @Test
    fun `tata letak bertahan lewat encode lalu apply`() {
        val s = state()
        // Moving by −2 takes nilai from index 2 to 0.
        s.geser("nilai", -2)
        s.aturTampil("nama", false)
        s.aturTampil("disc", true)
        // The request is ignored, so kode stays visible.
        s.aturTampil("kode", false) // tidak bisa disembunyikan
        val baru = state().apply { applyTataLetak(s.encodeTataLetak()) }
        assertEquals(listOf("nilai", "kode", "nama", "disc"), baru.kolom.map { it.key })
        assertEquals(listOf("nilai", "kode", "disc"), baru.kolomTampil.map { it.key })
        assertEquals(s.encodeTataLetak(), baru.encodeTataLetak())
        // A null layout leaves the current one unchanged.
        baru.applyTataLetak(null)
        assertEquals(listOf("nilai", "kode", "disc"), baru.kolomTampil.map { it.key })
    }
}
