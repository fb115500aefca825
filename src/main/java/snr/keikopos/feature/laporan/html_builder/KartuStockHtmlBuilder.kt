/*
 * Turns stock-card rows into an abstract table of columns, data rows and a TOTAL row, then renders
 * that table as an HTML fragment wrapped in the report header. susunKartuStockTabel builds the
 * display strings, tracks a running balance, and gives each column a whole-number percent width so
 * the widths add up to 100. buildKartuStockHtml calls it once, picks the font size and cell
 * padding from the column count, then writes the colgroup, thead, tbody and an optional tfoot
 * before passing the result to buildReportHtml. Cells are matched to columns by index, so both
 * functions depend on the same column order.
 */
package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.feature.laporan.generator.formatReportNumber

const val KAPASITAS_KARAKTER_KARTU_STOCK = 132

// Jarak tambahan (dalam karakter) di atas isi terpanjang tiap kolom.
private const val PADDING_KOLOM = 2

// Lebar minimal kolom angka (Masuk/Keluar/Stok), dalam karakter.
private const val MINIMAL_KOLOM_ANGKA = 12

private const val LABEL_TOTAL = "TOTAL"

// Membuat bentuk abstrak kartu stock dari StockCardRow: daftar kolom (dengan lebar persen),
// baris data, dan baris TOTAL. Kolom Varian hanya muncul jika ada baris yang punya varian.
fun susunKartuStockTabel(
    rows: List<StockCardRow>,
    stokAwal: Double
): KartuStockTabel {
    // The Varian column is added only if at least one row has a non-blank variant, so the table
    // has either 7 or 8 columns.
    val adaVarian = rows.any { it.varian.isNotBlank() }

    val labels = mutableListOf<String>()
    val rataKanan = mutableListOf<Boolean>()
    val isiKolom = mutableListOf<List<String>>()
    val minimalKolom = mutableListOf<Int>()

    // The four lists run in parallel: index i in each one describes the same column, which is why
    // every column must be added through this helper.
    fun tambahKolom(label: String, nilai: List<String>, kanan: Boolean = false, minimal: Int = 0) {
        labels.add(label)
        rataKanan.add(kanan)
        isiKolom.add(nilai.toMutableList())
        minimalKolom.add(minimal)
    }

    // Angka status disimpan kosong jika 0, tetapi Stok tetap diakumulasi berdasarkan angka asli.
    val masukStr = rows.map { row -> if (row.masuk == 0.0) "" else formatReportNumber(row.masuk) }
    val keluarStr = rows.map { row -> if (row.keluar == 0.0) "" else formatReportNumber(row.keluar) }
    // After the map, running holds the final balance, which the TOTAL Stok cell reuses. Example:
    // with stokAwal 10, a row with masuk 5 and keluar 2 gives 13, and a following row with
    // saldoMutlak 20 shows 20 whatever its movement.
    var running = stokAwal
    val stokStr = rows.map { r ->
        running += r.masuk - r.keluar
        // Saldo mutlak (jika ada) menggantikan saldo berjalan.
        r.saldoMutlak?.let { running = it }
        formatReportNumber(running)
    }

    tambahKolom("Tanggal", rows.map { it.tanggal })
    tambahKolom("No. Trx", rows.map { it.noTrx })
    tambahKolom("Tipe", rows.map { it.tipe })
    tambahKolom("Lawan", rows.map { it.lawan })
    if (adaVarian) tambahKolom("Varian", rows.map { it.varian })
    tambahKolom("Masuk", masukStr, kanan = true, minimal = MINIMAL_KOLOM_ANGKA)
    tambahKolom("Keluar", keluarStr, kanan = true, minimal = MINIMAL_KOLOM_ANGKA)
    tambahKolom("Stok", stokStr, kanan = true, minimal = MINIMAL_KOLOM_ANGKA)

    // Bobot tiap kolom = panjang isi terpanjang (atau label) + padding, tidak kurang dari minimalnya.
    val bobot = labels.indices.map { i ->
        val terpanjang = maxOf(labels[i].length, isiKolom[i].maxOfOrNull { it.length } ?: 0)
        // Example: the label "Tipe" has 4 characters and its longest value has 6, so the weight is
        // 6 + 2 = 8. Number columns are raised to at least 12.
        maxOf(terpanjang + PADDING_KOLOM, minimalKolom[i]).coerceAtLeast(3)
    }
    val total = bobot.sum().toDouble()
    // toInt truncates, so the sum can fall below 100. Example: weights 10, 10 and 10 give 33 each,
    // a sum of 99, which leaves a remainder of 1.
    val persen = bobot.map { (it / total * 100.0).toInt() }.toMutableList()
    // Sisa pembulatan dibagikan ke kolom dengan pecahan terbesar agar jumlahnya 100%.
    var sisa = 100 - persen.sum()
    // Columns are ordered by the fraction lost to truncation. sortedByDescending is stable, so
    // ties keep their column order, and in the example above the extra 1% goes to the first
    // column.
    val urutPecahan = bobot.indices.sortedByDescending { bobot[it] / total * 100.0 - persen[it] }
    var idx = 0
    while (sisa > 0 && urutPecahan.isNotEmpty()) {
        val i = urutPecahan[idx % urutPecahan.size]
        persen[i] = persen[i] + 1
        sisa--
        idx++
    }

    val kolom = labels.indices.map { i ->
        KartuStockKolom(labels[i], persen[i], rataKanan[i])
    }
    // getOrElse fills any missing cell with an empty string, so every row has exactly one entry
    // per column.
    val baris = rows.indices.map { r -> kolom.indices.map { c -> isiKolom[c].getOrElse(r) { "" } } }
    // With no rows the total row is empty, and the HTML builder then leaves out the tfoot.
    val totalRow = if (rows.isEmpty()) {
        emptyList()
    } else {
        MutableList(labels.size) { "" }.also { t ->
            fun isiTotal(label: String, nilai: String) {
                // Columns are found by label, so any column not named here stays blank in the
                // total row.
                val i = labels.indexOf(label)
                if (i >= 0) t[i] = nilai
            }
            isiTotal("Tipe", LABEL_TOTAL)
            // Masuk and Keluar totals sum the raw values, while Stok shows the final balance.
            // Because of saldoMutlak, that balance does not always equal stokAwal plus masuk minus
            // keluar.
            isiTotal("Masuk", formatReportNumber(rows.sumOf { it.masuk }))
            isiTotal("Keluar", formatReportNumber(rows.sumOf { it.keluar }))
            isiTotal("Stok", formatReportNumber(running))
        }
    }

    return KartuStockTabel(kolom, baris, totalRow)
}

// Bangun tabel HTML kartu stock lalu bungkus dengan kop laporan.
fun buildKartuStockHtml(
    title: String,
    subtitle: String,
    barangKode: String,
    barangNama: String,
    stokAwal: Double,
    rows: List<StockCardRow>,
    companyName: String = "",
    companyAddress: String = "",
    companyPhone: String = ""
): String {
    val tabel = susunKartuStockTabel(rows, stokAwal)
    val jumlahKolom = tabel.kolom.size
    // Semakin banyak kolom, font dan padding sel semakin kecil.
    val fontTabel = if (jumlahKolom >= 9) "6.5pt" else if (jumlahKolom >= 8) "7pt" else "8pt"
    val paddingSel = if (jumlahKolom >= 9) "1px 2px" else "1.5px 3px"
    val tableHtml = buildString {
        append("<style>.kartu-stock th,.kartu-stock td{font-size:$fontTabel;padding:$paddingSel;}")
        append(".kartu-stock tfoot td{font-weight:bold;border-top:1.5px solid #666;}</style>")
        append("<div style=\"margin-bottom:6px;font-size:9pt;\">")
        // The item code and name go through escHtml, and only the formatted number is added
        // unescaped.
        append(
            "<b>Barang:</b> " + escHtml(barangKode) + " - " + escHtml(barangNama) +
                " &nbsp;|&nbsp; <b>Stok Awal:</b> " + formatReportNumber(stokAwal)
        )
        append("</div>")
        // A fixed table layout makes the browser use the percent widths on the th cells instead of
        // sizing columns to their content.
        append("<table class=\"kartu-stock resizable\" style=\"table-layout:fixed;\"><colgroup>")
        tabel.kolom.forEach { append("<col>") }
        append("</colgroup><thead><tr>")
        for (k in tabel.kolom) {
            append(
                "<th style=\"width:${k.persen}%;max-width:${k.persen}%;white-space:nowrap;\">" +
                    escHtml(k.label) + "</th>"
            )
        }
        append("</tr></thead><tbody>")
        for (baris in tabel.baris) {
            append("<tr>")
            tabel.kolom.forEachIndexed { i, k ->
                val isi = escHtml(baris.getOrElse(i) { "" })
                append(if (k.rataKanan) "<td class=\"right\">$isi</td>" else "<td>$isi</td>")
            }
            append("</tr>")
        }
        append("</tbody>")
        if (tabel.totalRow.isNotEmpty()) {
            append("<tfoot><tr>")
            tabel.kolom.forEachIndexed { i, k ->
                val isi = escHtml(tabel.totalRow.getOrElse(i) { "" })
                append(if (k.rataKanan) "<td class=\"right\">$isi</td>" else "<td>$isi</td>")
            }
            append("</tr></tfoot>")
        }
        append("</table>")
    }
    return buildReportHtml(title, subtitle, tableHtml, companyName, companyAddress, companyPhone, true, false)
}
