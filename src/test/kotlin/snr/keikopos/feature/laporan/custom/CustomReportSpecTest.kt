/*
 * Checks that a report spec survives JSON conversion, that partial JSON is read with defaults, and
 * that validasiSpec returns an error code for each fault of a spec.
 */
package snr.keikopos.feature.laporan.custom

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CustomReportSpecTest {
    private val kolom = listOf(
        KolomSpec("tanggal", "Tanggal", 1),
        KolomSpec("namaCustomer", "Customer", 2),
        KolomSpec("subTotal", "SubTotal", 3, agregasi = "SUM"),
    )
    /**
     * A spec whose keys, ordering, aggregate and widths are all consistent, used as the valid
     * baseline.
     */
    private val sah = CustomReportSpec(
        judul = "Penjualan",
        datasetId = "PenjualanBaris",
        filter = FilterSpec(PeriodeSpec("tanggal", "2026-01-01", "2026-01-31"), listOf(FilterKolomSpec("namaBarang", "contains", nilai = "Kopi"))),
        kolom = kolom,
        groupBy = listOf(GrupSpec("namaCustomer")),
        sort = listOf(SortSpec("subTotal", "DESC")),
        kolomTurunan = listOf(KolomTurunanSpec("rata", "SUM(subTotal) / COUNT(*)", lingkup = "GRUP")),
        columnWidths = listOf("130px", "140px", "90px"),
    )

    @Test
    fun `spec survives a JSON round trip and old JSON falls back to the defaults`() {
        assertEquals(sah, parseSpecJson(specKeJson(sah)))
        // The JSON lacks most fields and adds an unknown one; the parse still succeeds, filling
        // defaults and ignoring entahApa.
        val lama = parseSpecJson("""{"datasetId":"StokBarang","kolom":[{"key":"kode"}],"entahApa":1}""")
        assertEquals("StokBarang", lama.datasetId)
        assertEquals(KolomSpec("kode", "", 0, null, true), lama.kolom.single())
        assertEquals("GRAND TOTAL", lama.grandTotalLabel)
    }

    @Test
    fun `validasiSpec accepts a sound spec and names every fault of a broken one`() {
        assertTrue(validasiSpec(sah).sah, validasiSpec(sah).galat.toString())
        // Faults include SUM on a text column, an unknown key, column order jumping from 1 to 3,
        // an aggregate in a BARIS-scope derived column, and a 9000px width.
        val rusak = sah.copy(
            kolom = listOf(
                KolomSpec("namaCustomer", "Customer", 1, agregasi = "SUM"),
                KolomSpec("entah", "Entah", 3),
            ),
            groupBy = listOf(GrupSpec("qty")),
            sort = listOf(SortSpec("namaCustomer", "NAIK")),
            filter = FilterSpec(PeriodeSpec("jTempo"), listOf(FilterKolomSpec("namaBarang", "mirip"))),
            kolomTurunan = listOf(KolomTurunanSpec("total", "SUM(subTotal)", lingkup = "BARIS")),
            columnWidths = listOf("9000px"),
        )
        // Compared as a set, so a missing or extra code fails the test, while repeats and order do
        // not matter.
        val kode = validasiSpec(rusak).galat.map { it.kode }.toSet()
        assertEquals(
            setOf("AGG_MISAL", "KEY_UNKNOWN", "URUTAN_GAP", "GROUP_DISABLED", "EXPR_PARSE", "AGG_ROW_SCOPE", "WIDTH_FORMAT", "WIDTH_BUDGET"),
            kode,
        )
        // StokBarang's kode is not a date column, so using it as the period gives PERIODE_NO_DATE
        // alone.
        val tanpaTanggal = CustomReportSpec(datasetId = "StokBarang", filter = FilterSpec(PeriodeSpec("kode")), kolom = listOf(KolomSpec("kode", "Kode", 1)), columnWidths = listOf("90px"))
        assertEquals(listOf("PERIODE_NO_DATE"), validasiSpec(tanpaTanggal).galat.map { it.kode })
        assertEquals(listOf("DATASET_UNKNOWN", "DATASET_UNKNOWN"), validasiSpec(CustomReportSpec(datasetId = "Entah")).galat.map { it.kode })
    }
}
