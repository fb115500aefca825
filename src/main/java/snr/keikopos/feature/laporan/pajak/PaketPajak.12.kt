package snr.keikopos.feature.laporan.pajak

import snr.keikopos.shared.repository.NeracaItem

/**
 * Builds the "Neraca" section. Rows and gaya grow in step, one style entry per row, so index i of
 * gaya styles row i.
 */
fun bagianNeraca(items: List<NeracaItem>, fmt: (Double) -> String): BagianPajak {
    if (items.isEmpty()) {
        return BagianPajak("Neraca", listOf("Info"), listOf(listOf("Tidak ada saldo akun pada periode ini")))
    }
    val header = listOf("Kategori", "Kelompok / Header", "Kode Akun", "Nama Akun", "Saldo")
    val rows = mutableListOf<List<String>>()
    val gaya = mutableListOf<String>()
    var totalAktiva = 0.0; var totalPassiva = 0.0
    for (kategori in listOf("AKTIVA", "PASSIVA")) {
        // Category match ignores case, so "aktiva" and "Aktiva" both land here; items in any other
        // category are left out of rows and totals.
        val pool = items.filter { it.namaCategory.equals(kategori, ignoreCase = true) }
        // A missing category adds no rows and keeps its total at 0.0, so SELISIH then equals the
        // other side's total.
        if (pool.isEmpty()) continue
        val tot = pool.sumOf { it.saldo }
        if (kategori == "AKTIVA") totalAktiva = tot else totalPassiva = tot
        rows += listOf(kategori, "", "", "", fmt(tot)); gaya += "total"
        // hierarki: category -> group -> header -> akun
        for ((grup, grupItems) in pool.groupBy { it.namaGroup }) {
            // groupBy keeps first-seen order, so groups and headers appear in input order; only
            // accounts are sorted, by kodeAkun as text.
            rows += listOf("", grup.ifBlank { "-" }, "", "", fmt(grupItems.sumOf { it.saldo })); gaya += "section"
            for ((hdr, hdrItems) in grupItems.groupBy { it.namaHeader }) {
                rows += listOf("", "  " + hdr.ifBlank { "-" }, "", "", fmt(hdrItems.sumOf { it.saldo })); gaya += ""
                for (n in hdrItems.sortedBy { it.kodeAkun }) {
                    rows += listOf("", "", n.kodeAkun, n.namaAkun, fmt(n.saldo)); gaya += ""
                }
            }
        }
    }
    // SELISIH is aktiva minus passiva after putaran2, e.g. 1500.0 - 1200.0 gives 300.0; zero means
    // the sides balance.
    val footer = listOf("SELISIH", "Aktiva ${fmt(totalAktiva)} · Passiva ${fmt(totalPassiva)}",
        "", "", fmt(putaran2(totalAktiva - totalPassiva)))
    return BagianPajak("Neraca", header, rows, footer, gaya)
}

// ── helper ─────────────────────────────────────────────────────────
private fun MutableList<List<String>>.bagianRekonsiliasiFiskalBaris(
    gaya: MutableList<String>, fmt: (Double) -> String,
    uraian: String, dasar: String, nominal: Double?, style: String
) {
    // A null nominal leaves the amount cell empty.
    this += listOf(uraian, dasar, nominal?.let { fmt(it) } ?: "")
    gaya += style
}

private fun MutableList<List<String>>.bagianLabaRugiTambah(
    gaya: MutableList<String>, fmt: (Double) -> String,
    kode: String, uraian: String, nilai: Double, style: String
) {
    this += listOf(kode, uraian, fmt(nilai))
    gaya += style
}

/** Kunci urut laporan biaya: tanggal, kode akun, lawan, no jurnal. */
private fun bagianBiayaTanggal(it: BarisBiaya): Comparable<*> = it.tanggal

private fun bagianBiayaKodeAkun(it: BarisBiaya): Comparable<*> = it.kodeAkun

private fun bagianBiayaLawan(it: BarisBiaya): Comparable<*> = it.lawan

private fun bagianBiayaNoJurnal(it: BarisBiaya): Comparable<*> = it.noJurnal

/** Harta & utang diurut: kategori, grup, kode akun. */
private fun bagianHartaUtangNamaCategory(it: NeracaItem): Comparable<*> = it.namaCategory

private fun bagianHartaUtangNamaGroup(it: NeracaItem): Comparable<*> = it.namaGroup

private fun bagianHartaUtangKodeAkun(it: NeracaItem): Comparable<*> = it.kodeAkun
