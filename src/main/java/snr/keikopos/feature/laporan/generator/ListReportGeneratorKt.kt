package snr.keikopos.feature.laporan.generator

import kotlin.math.abs

/** Baris data layak ekspor: lebar sel = [lebar] dan gaya baris bukan "section". Bila
 *  [kolomUrutEkspor] diset dan semua baris tersisa punya kolom itu, baris diurut berdasar isi kolom
 *  tersebut (tanpa membedakan huruf besar/kecil); selain itu urutan asal dipertahankan. */
private fun ListReportData.bersihkan(
    baris: List<List<String>>,
    gaya: List<String>,
    lebar: Int,
): Pair<List<List<String>>, List<String>> {
    val pasangan = baris.indices
        .map { it to baris[it] }
        .filter { (i, sel) ->
            sel.size == lebar &&
                !(gaya.getOrNull(i)?.equals("section", ignoreCase = true) == true)
        }
    val kolom = kolomUrutEkspor
    // The width check guards sel[kolom] from going out of range; one short row disables sorting
    // for all rows.
    val diurut = if (kolom != null && pasangan.isNotEmpty() && pasangan.all { (_, sel) -> sel.size > kolom }) {
        // Urut berdasar kolom kunci (pengurutan stabil: urutan relatif baris dengan kunci sama tetap).
        pasangan.sortedBy { (_, sel) -> sel[kolom].lowercase() }
    } else {
        // Tanpa kunci, atau ada baris yang tidak punya kolom kunci → urutan asal saja.
        pasangan
    }
    // Styles follow their rows through the filter and sort via the original index; a missing style
    // becomes an empty string.
    return diurut.map { it.second } to diurut.map { (i, _) -> gaya.getOrNull(i).orEmpty() }
}

/**
 * Ratakan data laporan untuk ekspor datar: baris utama dan baris detail tiap grup dibersihkan lewat
 * [bersihkan] (buang baris seksi dan baris yang lebarnya tidak sama dengan header, lalu urut
 * berdasar [kolomUrutEkspor] bila memungkinkan). Laporan tanpa [ratakanSaatEkspor] dikembalikan
 * apa adanya.
 */
fun ListReportData.untukEksporDatar(): ListReportData {
    if (!ratakanSaatEkspor) return this
    val (barisBersih, gayaBersih) = bersihkan(rows, rowStyles, headers.size)
    val grupBersih = groups.map { g ->
        val (detail, gayaDetail) = bersihkan(g.detailRows, g.detailRowStyles, g.detailHeaders.size)
        g.copy(detailRows = detail, detailRowStyles = gayaDetail)
    }
    return copy(rows = barisBersih, rowStyles = gayaBersih, groups = grupBersih)
}

/** Kolom-kolom yang TIDAK PERNAH di-hoist sebagai konstanta, walau kebetulan seragam di
 *  data ini — selalu dirender sebagai kolom, bukan blok info judul. Lihat [hoistConstantColumns]. */
private val NEVER_HOIST_COLUMNS = setOf(
    "Barcode",
    "No Trx",
    "Tanggal",
    "Label Unit",
    "Nama Unit",
    "No. SPK",
    "Tgl Kirim",
)

/** Nilai sel bersifat numerik (boleh titik-ribuan & koma-desimal ID): "1.234", "1.234,56", "-3". */
private fun isNumericCell(v: String): Boolean =
    v.replace(".", "").replace(",", ".").toDoubleOrNull() != null

/**
 * Kolom yang nilainya **seragam di semua baris** DIPROMOSIKAN ke blok info header ("<Label>: <nilai>")
 * dan DIBUANG dari tabel (termasuk footer bila lebarnya sama dengan header, dan lebar kolom).
 *
 * Hanya di-hoist bila nilai seragam itu tidak kosong, bukan "-", dan bukan numerik; kolom di
 * [NEVER_HOIST_COLUMNS] selalu dikecualikan. Kalau SEMUA kolom bersifat konstanta (tak tersisa
 * kolom), transform di-skip.
 */
fun ListReportData.hoistConstantColumns(): ListReportData {
    if (rows.isEmpty() || headers.isEmpty()) return this
    val dropIdx = mutableListOf<Int>()
    val hoisted = mutableListOf<String>()
    for (ci in headers.indices) {
        val label = headers[ci]
        if (label in NEVER_HOIST_COLUMNS) continue
        // Short rows are skipped rather than counted, so a column can count as uniform even if
        // some rows lack it.
        val nilai = rows.mapNotNull { it.getOrNull(ci) }
        val seragam = nilai.distinct()
        // Numeric values are excluded so that amounts such as totals of a single row stay in the
        // table.
        if (seragam.size == 1 && seragam[0].isNotBlank() && seragam[0] != "-" && !isNumericCell(seragam[0])) {
            dropIdx.add(ci)
            hoisted.add("$label: ${seragam[0]}")
        }
    }
    if (dropIdx.isEmpty()) return this
    val drop = dropIdx.toSet()
    val newHeaders = headers.filterIndexed { i, _ -> i !in drop }
    // Checked after choosing columns but before building rows, so an all-constant report keeps its
    // table and no info blocks are added.
    if (newHeaders.isEmpty()) return this // laporan terdiri konstanta semua; biarkan utuh
    val newRows = rows.map { row -> row.filterIndexed { i, _ -> i !in drop } }
    // Footers are filtered only when they align one-to-one with the original headers; a footer of
    // another width would be shifted wrongly by index removal, so it is kept as is.
    val newFooters = if (footers.size == headers.size) footers.filterIndexed { i, _ -> i !in drop } else footers
    val newWidths = columnWidths?.filterIndexed { i, _ -> i !in drop }
    return copy(
        headers = newHeaders,
        rows = newRows,
        footers = newFooters,
        infoBlocks = this.infoBlocks + hoisted,
        columnWidths = newWidths,
    )
}

/** Kelompokkan baris berurutan yang bernilai sama di kolom [groupColIdx] jadi [ReportGroup]:
 *  nilai kepala diambil mulai [groupColIdx] sebanyak [headLabels], kolom detail mulai
 *  [detailColStart]. Laporan tanpa baris dikembalikan apa adanya. */
fun ListReportData.toGroupedReport(groupColIdx: Int = 0, headLabels: List<String> = listOf("Kode Barang", "Nama"), detailColStart: Int = groupColIdx + 1): ListReportData {
    if (rows.isEmpty()) return this
    val detailHeaders = headers.drop(detailColStart)
    val groups = java.util.ArrayList<ReportGroup>()
    var i = 0
    while (i < rows.size) {
        // Every row must have at least groupColIdx + 1 cells, otherwise indexing throws.
        val gKey = rows[i][groupColIdx]
        val gHeadValues = rows[i].drop(groupColIdx).take(headLabels.size)
        val detRows = ArrayList<List<String>>()
        val detStyles = ArrayList<String>()
        // Only consecutive rows with an equal key form one group; the same key appearing later
        // after a different key starts a new group, so input should already be sorted by that
        // column.
        while (i < rows.size && rows[i][groupColIdx] == gKey) {
            detRows += rows[i].drop(detailColStart)
            detStyles += rowStyles.getOrNull(i).orEmpty()
            i++
        }
        groups += ReportGroup(headLabels, gHeadValues, detailHeaders, detRows, detStyles)
    }
    return copy(groups = groups)
}

/** Sama [toGroupedReport] tapi kolom grup dicari dari [preferredGroupLabels]: kolom kunci = header
 *  pertama (menurut urutan [preferredGroupLabels]) yang ada di headers; label kepala = header
 *  berturut-turut mulai kolom itu selama namanya termasuk [preferredGroupLabels]. */
fun ListReportData.toGroupedReport(preferredGroupLabels: List<String>): ListReportData {
    if (rows.isEmpty()) return this
    val leftIdx = preferredGroupLabels.map { headers.indexOf(it) }.filter { it >= 0 }
    // Headers are looked up in the order of preferredGroupLabels, not column order, so the first
    // listed label found wins.
    val groupColIdx = leftIdx.firstOrNull() ?: return this // tanpa kolom grup → flat, tanpa crash
    val headLabels = mutableListOf<String>()
    for (ci in groupColIdx until headers.size) {
        val h = headers[ci]
        if (h !in preferredGroupLabels) break
        headLabels += h
    }
    // Never true here, because the key column's own header is always in preferredGroupLabels; it
    // guards the call against an empty label list.
    if (headLabels.isEmpty()) headLabels += headers[groupColIdx]
    return toGroupedReport(groupColIdx, headLabels)
}

/** Angka laporan ala Indonesia: titik = ribuan, koma = desimal. Integer → tanpa pecahan;
 *  pecahan ditampilkan maksimal 2 digit tanpa nol di belakang. Aman tanpa `String.format`.
 *  NaN/∞ → string kosong. */
fun formatReportNumber(value: Double): String {
    if (value.isNaN() || value.isInfinite()) return ""
    val negatif = value < 0
    // Rounding ke 2 desimal — `toString()` Double kadang bentuk eksponen (1.234E-5).
    val cents = Math.rint(abs(value) * 100.0).toLong()
    val intPart = cents / 100
    val frac = (cents % 100).toInt()
    // Reversing and chunking by 3 inserts the thousand dots from the right: 1234567 becomes
    // "1.234.567", and 12 stays "12".
    val intStr = intPart.toString().reversed().chunked(3).joinToString(".").reversed()
    // Padding before trimming keeps the tens digit: 5 cents gives "05", so ",05", while 50 cents
    // gives "50", then ",5".
    val fracStr = if (frac == 0) "" else "," + frac.toString().padStart(2, '0').trimEnd('0')
    // Rounding can leave both parts zero for a tiny negative value, e.g. -0.004 gives cents = 0,
    // so the sign check must come before the sign is prepended or "-0" would be returned.
    if (intPart == 0L && frac == 0) return "0" // jangan "-0"
    return (if (negatif) "-" else "") + intStr + fracStr
}
