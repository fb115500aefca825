/*
 * Renders report data into an HTML table fragment, then wraps it into a full page through
 * buildReportHtml. buildListReportHtml takes one of two paths. When groups exist, each group emits
 * optional label/value header tables, a detail table and a subtotal row, and one footer table
 * follows all groups. Otherwise it emits a single flat table from headers, rows and footers.
 * buildMutasiStockDetailHtml emits a 17-column stock movement table with a two-row merged header.
 * The private helpers guess column widths from header text, right-align cells that parse as
 * numbers, and turn row style keywords into inline CSS.
 */
package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.feature.laporan.generator.ListReportData

/**
 * Builder HTML untuk report list / mutasi stock.
 */

fun buildListReportHtml(data: ListReportData): String {
    // Every cell value and header label goes through escHtml before it is inserted, while widths
    // and CSS classes are inserted as they are.
    val tableHtml = buildString {
        if (data.groups.isNotEmpty()) {
            // Holds the detail headers of the last group that produced a detail table, so a run of
            // groups with identical headers prints the header once; groups that stop early never
            // update it.
            var headerTercetak: List<String>? = null
            data.groups.forEach { group ->
                append("<div style=\"margin-top:8px;\">")
                
                // 1. Info Header (body-table)
                if (group.headData.isNotEmpty()) {
                    // Group head data into rows; "|" starts a new row
                    val headRows = mutableListOf<MutableList<Pair<String?, String>>>()
                    // hi counts every headData item, including "|" separators, so a fallback label
                    // comes from headColumns at the item's position in headData, not its position
                    // within a row.
                    group.headData.forEachIndexed { hi, item ->
                        if (item == "|") {
                            headRows.add(mutableListOf())
                        } else {
                            if (headRows.isEmpty()) headRows.add(mutableListOf())
                            // Splitting with limit 2 keeps any later ": " in the value, e.g.
                            // "Catatan: a: b" gives label "Catatan" and value "a: b"; an item
                            // without ": " goes to the fallback.
                            val parts = item.split(": ", limit = 2)
                            if (parts.size == 2) {
                                headRows.last().add(parts[0] to parts[1])
                            } else {
                                // Fallback: try to use headColumns if an item is missing a label
                                val lbl = group.headColumns.getOrNull(hi)?.takeIf { it.isNotBlank() }
                                // lbl stays null when headColumns has no non-blank entry at that
                                // position, and such a cell is rendered without a label.
                                headRows.last().add(lbl to item)
                            }
                        }
                    }
                    // Consecutive "|" items or a trailing "|" leave empty rows, which are skipped
                    // here so they produce no empty tables.
                    headRows.forEach { hr ->
                        if (hr.isNotEmpty()) {
                            append("<table class=\"head-tbl\"><tr>")
                            hr.forEach { (lbl, value) ->
                                if (lbl != null) {
                                    // Only the exact labels "No.SPK" and "Status" get class "b";
                                    // the comparison is case-sensitive.
                                    val isBold = lbl == "No.SPK" || lbl == "Status"
                                    append("<td${if (isBold) " class=\"b\"" else ""}><b>${escHtml(lbl)}:</b> ${escHtml(value)}</td>")
                                } else {
                                    append("<td>${escHtml(value)}</td>")
                                }
                            }
                            append("</tr></table>")
                        }
                    }
                }

                // Grup tanpa baris detail dan subtotal: cukup tutup div
                if (group.detailRows.isEmpty() && group.subtotalRow.isEmpty()) {
                    // Such a group emits only its header tables and leaves headerTercetak
                    // unchanged, so the next group compares against the last group that had a
                    // detail table.
                    append("</div>")
                    return@forEach
                }

                // 2. Tabel Detail (details-table)
                // Prioritaskan group.detailColumnWidths jika ada
                val detailWidths = group.detailHeaders.mapIndexed { hi, h -> group.detailColumnWidths?.getOrNull(hi)?.takeIf { it.isNotBlank() } ?: colWidth(h) }
                // colWidth never returns an empty string and blank custom widths are replaced, so
                // every entry here is non-empty; groups therefore always get the fixed layout and
                // no "wrap" cells.
                val useFixed = detailWidths.all { it.isNotEmpty() }
                append("<table class=\"${listOfNotNull("resizable", if (useFixed) "fixed" else null).joinToString(" ")}\">")
                if (detailWidths.any { it.isNotEmpty() }) {
                    append("<colgroup>")
                    detailWidths.forEach { w ->
                        if (w.isNotEmpty()) append("<col style=\"width:$w\">")
                        else append("<col>")
                    }
                    append("</colgroup>")
                }
                // Hanya tampilkan header (thead) jika berbeda dengan grup sebelumnya.
                if (group.detailHeaders.isNotEmpty() && group.detailHeaders != headerTercetak) {
                    // When consecutive groups share the same column list, only the first of them
                    // prints this thead.
                    append("<thead><tr>")
                    group.detailHeaders.forEach { h -> append("<th>${escHtml(h)}</th>") }
                    append("</tr></thead>")
                }
                headerTercetak = group.detailHeaders
                append("<tbody>")
                
                // Render semua baris detail
                group.detailRows.forEachIndexed { detIdx, det ->
                    val rowStyle = rowStyleAttr(group.detailRowStyles.getOrElse(detIdx) { "" })
                    append("<tr$rowStyle>")
                    det.forEachIndexed { ci, v ->
                        val isKode = ci < group.detailHeaders.size && isKode(group.detailHeaders[ci])
                        // Columns named like codes or names stay left-aligned even when the value
                        // is all digits, e.g. code "00123" under "Kode Barang"; only other columns
                        // are tested with isNumber.
                        val isNama = ci < group.detailHeaders.size && group.detailHeaders[ci].lowercase().trim().let { n -> n.contains("nama") || n in listOf("produk", "keterangan") }
                        val isNum = !isKode && !isNama && isNumber(v)
                        val w = detailWidths.getOrElse(ci) { "" }
                        // The class is built from up to two parts: a numeric cell in a column
                        // without a width gets "right wrap", one with a width gets "right", and a
                        // text cell with a width gets no class attribute.
                        val cls = listOfNotNull(if (isNum) "right" else null, if (w.isEmpty()) "wrap" else null).joinToString(" ")
                        append(if (cls.isEmpty()) "<td>${escHtml(v)}</td>" else "<td class=\"$cls\">${escHtml(v)}</td>")
                    }
                    append("</tr>")
                }
                
                // Baris subtotal jika ada
                if (group.subtotalRow.isNotEmpty()) {
                    append("<tr class=\"total-row\">")
                    group.subtotalRow.forEachIndexed { ci, v ->
                        val colType = if (ci == 1) "text" else if (isNumber(v)) "num" else "text"
                        append(if (colType == "num") "<td class=\"right\">${escHtml(v)}</td>" else "<td>${escHtml(v)}</td>")
                    }
                    append("</tr>")
                }
                
                append("</tbody></table>") // Tutup details-table
                append("</div>") // Tutup setiap output grup
            }

            // Render Total/Footer Global jika tersedia
            if (data.footers.isNotEmpty()) {
                // The global footer reuses the first group's headers and widths, so it lines up
                // only with groups that share that column layout, and its cell count follows the
                // first group's header count.
                val grupPertama = data.groups.first()
                val dh = grupPertama.detailHeaders
                append("<table class=\"fixed\" style=\"margin-top:2px;\">")
                append("<colgroup>")
                dh.forEachIndexed { hi, h ->
                    val w = grupPertama.detailColumnWidths?.getOrNull(hi)?.takeIf { it.isNotBlank() } ?: colWidth(h)
                    if (w.isNotEmpty()) append("<col style=\"width:$w\">")
                }
                append("</colgroup><tbody>")
                append("<tr class=\"total-row\">")
                // Footers shorter than the header list are padded with empty cells, and extra
                // footers are dropped; e.g. 5 headers and 3 footers give 2 trailing empty cells.
                dh.indices.forEach { ci ->
                    val v = data.footers.getOrNull(ci) ?: ""
                    append(if (isNumber(v)) "<td class=\"right\">${escHtml(v)}</td>" else "<td>${escHtml(v)}</td>")
                }
                append("</tr></tbody></table>")
            }
        } else {
            // Here custom widths are used as given, including empty strings, which produce a bare
            // col and mark that column's cells with "wrap".
            val headerWidths = data.headers.mapIndexed { hi, h -> data.columnWidths?.getOrNull(hi) ?: colWidth(h) }
            append("<table class=\"resizable fixed\">")
            if (headerWidths.any { it.isNotEmpty() }) {
                append("<colgroup>")
                headerWidths.forEach { w ->
                    if (w.isNotEmpty()) append("<col style=\"width:$w\">") else append("<col>")
                }
                append("</colgroup>")
            }
            append("<thead><tr>")
            data.headers.forEach { h -> append("<th>${escHtml(h)}</th>") }
            append("</tr></thead><tbody>")
            data.rows.forEachIndexed { rowIdx, row ->
                val rowStyle = rowStyleAttr(data.rowStyles.getOrElse(rowIdx) { "" })
                append("<tr$rowStyle>")
                row.forEachIndexed { ci, v ->
                    val isKode = ci < data.headers.size && isKode(data.headers[ci])
                    val isNama = ci < data.headers.size && data.headers[ci].lowercase().trim().let { n -> n.contains("nama") || n in listOf("produk", "keterangan") }
                    val isNum = !isKode && !isNama && isNumber(v)
                    val w = headerWidths.getOrElse(ci) { "" }
                    val cls = listOfNotNull(if (isNum) "right" else null, if (w.isEmpty()) "wrap" else null).joinToString(" ")
                    append(if (cls.isEmpty()) "<td>${escHtml(v)}</td>" else "<td class=\"$cls\">${escHtml(v)}</td>")
                }
                append("</tr>")
            }
            if (data.footers.isNotEmpty()) {
                append("<tr class=\"total-row\">")
                // In the flat table the first footer cell is left-aligned and every other one is
                // right-aligned, whether or not its text is numeric.
                data.footers.forEachIndexed { fi, f ->
                    append(if (fi == 0) "<td>${escHtml(f)}</td>" else "<td class=\"right\">${escHtml(f)}</td>")
                }
                append("</tr>")
            }
            append("</tbody></table>")
        }
    }

    return buildReportHtml(
        title         = data.title,
        subtitle      = data.subtitle,
        tableHtml     = tableHtml,
        companyName   = data.companyName,
        companyAddress= data.companyAddress,
        companyPhone  = data.companyPhone,
        isLandscape   = true,
        landscape     = data.landscape,
        infoBlocks    = data.infoBlocks,
        paper         = data.paper,
    )
}

/**
 * Mutasi Stock Detail — 2-row merged header layout.
 *
 * rowStyles = List<String>, 1 per row:
 *   "section" = baris judul full-width; nilai lain tampil sebagai baris biasa.
 * Array kosong = semua baris tampil dengan style default.
 */
fun buildMutasiStockDetailHtml(
    title: String, subtitle: String,
    rows: List<List<String>>, columnWidths: List<String>,
    companyName: String = "", companyAddress: String = "", companyPhone: String = "",
    produksiLabel: String = "Produksi",
    bahanLabel: String = "Bahan",
    hasilLabel: String = "Hasil",
    rowStyles: List<String> = emptyList(),
): String {
    // A missing width defaults to "5%"; given values pass through unchanged, including widths that
    // are not percentages.
    fun colW(ci: Int) = columnWidths.getOrNull(ci) ?: "5%"
    fun colW2(ci1: Int, ci2: Int): String {
        // Widths are summed as percent numbers, e.g. "3%" and "4.5%" give "7.5%"; a missing or
        // unparsable width counts as 5, so two missing widths give "10.0%".
        val w1 = columnWidths.getOrNull(ci1)?.replace("%", "")?.toDoubleOrNull() ?: 5.0
        val w2 = columnWidths.getOrNull(ci2)?.replace("%", "")?.toDoubleOrNull() ?: 5.0
        return "${w1 + w2}%"
    }
    // Dots are treated as thousands separators and a comma as the decimal point, e.g. "1.234,5"
    // becomes 1234.5 and counts as a number, while an empty string does not.
    fun isNumber(v: String) = v.replace(".", "").replace(",", ".").toDoubleOrNull() != null

    val tableHtml = buildString {
        append("<table class=\"resizable\" style=\"table-layout:fixed;\"><thead><tr>")
        // A non-negative code is the data column index of a single-column header; a negative code
        // marks a merged header whose width is the sum of the two data columns chosen below.
        val mainHeaders = listOf(
            "Kode"          to 0,
            "Nama"          to 1,
            "Varian"        to 2,
            "Satuan"        to 3,
            "Awal"          to 4,
            "Pembelian"     to 5,
            "Penjualan"     to 6,
            "Retur"         to -1,
            "Opname"        to 9,
            "Transfer"      to -2,
            produksiLabel   to -3,
            "Pecah"         to -4,
            "Stock Akhir"   to 16,
        )
        mainHeaders.forEach { (label, ci) ->
            val w = when (ci) {
                -4   -> colW2(14, 15)   // Pecah = Masuk(14) + Keluar(15)
                -3   -> colW2(12, 13)   // Produksi = Bahan(12) + Hasil(13)
                -2   -> colW2(10, 11)   // Transfer = Masuk(10) + Keluar(11)
                -1   -> colW2(7, 8)     // Retur = Jual(7) + Beli(8)
                else -> colW(ci)
            }
            // Single headers span both header rows and merged headers span two columns, so the
            // second header row only needs sub-headers for data columns 7, 8 and 10 to 15, in
            // left-to-right order.
            val rs = if (ci < 0) "" else " rowspan=\"2\""
            val cs = if (ci < 0) " colspan=\"2\"" else ""
            append("<th$rs$cs style=\"width:$w;max-width:$w;\">${label}</th>")
        }
        append("</tr>")
        append("<tr>")
        // Sub-header baris kedua untuk kolom yang digabung
        listOf(
            "Jual"  to 7,
            "Beli"  to 8,
            "Masuk" to 10,
            "Keluar" to 11,
            bahanLabel to 12,
            hasilLabel to 13,
            "Masuk" to 14,
            "Keluar" to 15,
        ).forEach { (sub, ci) ->
            val w = colW(ci)
            append("<th style=\"width:$w;max-width:$w;\">${sub}</th>")
        }
        append("</tr></thead><tbody>")

        rows.forEachIndexed { rowIdx, row ->
            val rowStyle = rowStyles.getOrElse(rowIdx) { "" }
            // Style matching ignores case. A section row shows only its first cell, spanning all
            // 17 columns (9 single headers plus 4 merged headers of two), and drops any other
            // cells in that row.
            if (rowStyle.equals("section", ignoreCase = true)) {
                // Baris section: tampil sebagai full-width bold row, bukan data biasa
                append("<tr><td colspan=\"${mainHeaders.sumOf { if (it.second < 0) 2 else 1 }}\" style=\"font-weight:bold;color:#1a237e;\">")
                append(escHtml(row.firstOrNull() ?: ""))
                append("</td></tr>")
                return@forEachIndexed
            }
            append("<tr>")
            row.forEachIndexed { ci, v ->
                val w = columnWidths.getOrNull(ci) ?: ""
                // Cells with a width get nowrap and ellipsis, so long text is clipped to the
                // column instead of widening it.
                val styleStr = if (w.isNotEmpty()) " style=\"width:$w;max-width:$w;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;\"" else ""
                val isNum  = isNumber(v)
                // The first four columns (Kode, Nama, Varian, Satuan) stay left-aligned; from
                // index 4 on, values that parse as numbers are right-aligned.
                val isText = ci <= 3
                val cls    = if (!isText && isNum) " class=\"right\"" else ""
                append("<td$cls$styleStr>${escHtml(v)}</td>")
            }
            append("</tr>")
        }
        append("</tbody></table>")
    }

    return buildReportHtml(title, subtitle, tableHtml, companyName, companyAddress, companyPhone, isLandscape = true, landscape = true)
}

// ─── shared private helpers ─────────────

private fun isNumber(v: String): Boolean = v.replace(".", "").replace(",", ".").toDoubleOrNull() != null

/**
 * The returned string starts with a space so it can be appended right after "<tr". Matching
 * ignores case and surrounding spaces, and an unknown keyword yields no attribute.
 */
private fun rowStyleAttr(rowStyle: String): String = when (rowStyle.lowercase().trim()) {
    "danger" -> " style=\"background:#F8D7DA;font-weight:600;\""
    "ok"     -> " style=\"background:#D4EDDA;font-weight:600;\""
    "warn"   -> " style=\"background:#FFF3CD;font-weight:600;\""
    "total"  -> " style=\"background:#E8EAF6;font-weight:bold;color:#1a237e;\""
    "section"-> " style=\"font-weight:bold;color:#1a237e;\""
    else     -> ""
}

/**
 * The first matching branch wins and the fallback is "120px", so the result is never empty.
 */
private fun colWidth(header: String): String {
    val h = header.lowercase().trim()
    return when {
        // Any header containing "kode" matches here, e.g. "Kode Supplier" gives "90px".
        h in listOf("kode", "kode barang", "kode bahan", "kodebarang", "kodebahan", "kode barang", "kode bahan") || h.contains("kode") -> "90px"
        h in listOf("#", "no", "no spk") -> "40px"
        h in listOf("sat", "satuan") -> "45px"
        h == "qty" -> "45px"
        h == "disc" -> "55px"
        h == "lok" || h == "lokasi" -> "40px"
        h in listOf("hpp", "harga") -> "65px"
        h in listOf("h.grosir", "h.special","stok", "nilai", "biaya") -> "80px"
        h == "order" || h == "nilai order" -> "80px"
        h in listOf("subtotal", "total", "jumlah") -> "90px"
        // This is checked before the "tgl" prefix rule, so "tgl register" gets "85px" while "tgl"
        // or "tgl nota" gets "125px".
        h == "tgl register" -> "85px"
        h == "tanggal" || h.startsWith("tgl") -> "125px"
        h in listOf("no trx", "no trx.", "no. trx") -> "125px"
        h in listOf("no nota", "no. nota", "nota", "no faktur", "no. faktur", "no fak", "no fkt", "faktur") -> "110px"
        h == "barcode" -> "110px"
        h == "tipe" -> "95px"
        h == "saldo" -> "90px"
        h == "telepon" -> "90px"
        h == "alamat" -> "110px"
        h == "point" -> "75px"
        h == "expired" -> "85px"
        h == "konversi" -> "75px"
        h in listOf("supplier", "lawan", "lawan transaksi", "customer") -> "140px"
        else -> "120px"
    }
}

/**
 * Returns true for code headers and for numbering headers such as "#", "no" and "no spk", which
 * keeps those columns from being right-aligned as numbers.
 */
private fun isKode(header: String): Boolean {
    val h = header.lowercase().trim()
    return h in listOf("kode", "kode barang", "kode bahan", "kodebarang", "kodebahan", "kode barang", "kode bahan", "#", "no", "no spk") ||
           h.contains("kode")
}
