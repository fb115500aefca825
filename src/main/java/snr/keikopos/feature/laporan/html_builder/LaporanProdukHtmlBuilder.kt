/*
 * Builds the printable HTML for the product list report (Laporan Produk) as one string. It keeps
 * only products with status 1, groups them by product type and then jenis through
 * UrutanKelompokProduk, and loads every variant in a single repository call, indexed by product
 * code. Each non-empty jenis gets its own table. Each table has a main row for each product,
 * followed by an optional pharmacy metadata row, one row for each multi-unit price and one row for
 * each variant. The finished tables are passed to buildReportHtml, which adds the header and page
 * layout.
 */
package snr.keikopos.feature.laporan.html_builder

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.laporan.generator.LaporanProdukReport
import snr.keikopos.feature.laporan.generator.formatReportNumber

/**
 * Build HTML report untuk daftar produk (Laporan Produk).
 * Format cetak: tabel per tipe produk dan jenis (kolom kode, nama, satuan, data farmasi bila ada, harga, harga per customer type).
 * Data berupa Double (angka); formatted di sini via formatReportNumber.
 *
 * @param jenisNamaMap map kode jenis -> nama jenis
 */
fun buildLaporanProdukHtml(
    data: List<LaporanProdukReport>,
    jenisNamaMap: Map<String, String> = emptyMap(),
    companyName: String = "",
    companyAddress: String = "",
    companyPhone: String = ""
): String {
    // Only products with status 1 appear anywhere in the report; all other statuses are dropped
    // before grouping and column planning.
    val aktif = data.filter { it.produk.status == 1 }
    // The customer-type price columns are the distinct union of keys over all active products, in
    // first-seen order. Every table therefore has the same columns, and a product lacking a type
    // later prints 0.
    val customerTypeNames = aktif.flatMap { it.hargaPerCustomerType.keys }.distinct()
    // One product with pharmacy data is enough to switch on the four pharmacy columns in every
    // table, including tables whose products have none.
    val hasFarmasi = aktif.any { it.farmasi != null }

    // Kelompokkan per tipeProduk lalu jenis
    val grouped = UrutanKelompokProduk.kelompokkan(
        aktif,
        tipeProduk = { it.produk.tipeProduk },
        jenis = { it.produk.jenis },
    )

    // Load semua varian sekaligus untuk lookup tanpa N+1
    val varianByKode: Map<String, List<BarangVarianEntity>> = try {
        // runBlocking blocks the calling thread until the single varianSemua call returns. The
        // result is grouped by kodeBarang so each product's variants are found with one map
        // lookup.
        runBlocking { RepositoryHelper.sumberDataStok.varianSemua() }
            .groupBy { it.kodeBarang }
    } catch (e: Exception) {
        // Any exception while loading variants yields an empty map, so the report still renders,
        // just without variant rows.
        emptyMap()
    }

    val tableHtml = buildString {
        grouped.forEach { (tipe, jenisMap) ->
            val tipeLabel = mapOf(
                "BAHAN_BAKU" to "BAHAN BAKU",
                "BARANG_JADI" to "BARANG JADI",
                "PERSEDIAAN"  to "PERSEDIAAN",
            )[tipe] ?: tipe
            // Type codes outside the three mapped ones are printed as the raw code.
            append("<div style=\"margin-top:6px;font-weight:bold;font-size:10pt;color:#1a237e;\">TIPE PRODUK : ${escHtml(tipeLabel)}</div>")
            jenisMap.forEach { (jenis, produkList) ->
                if (produkList.isEmpty()) return@forEach
                // A jenis code missing from jenisNamaMap prints with an empty name after the dash.
                val namaJenis = jenisNamaMap[jenis] ?: ""
                // The count in parentheses is the number of active products in this jenis.
                append("<div style=\"margin:2px 0 2px 0px;font-weight:bold;font-size:10pt;color:#1a237e;\">JENIS : ${escHtml(jenis)} - ${escHtml(namaJenis)} (${produkList.size})</div>")
                append("<table class=\"resizable\" style=\"table-layout:fixed;width:100%;\">")

                // Column widths — sisa lebar dibagi rata ke kolom harga
                append("<colgroup>")
                // Widths are whole percentages from integer division. For example, with the
                // pharmacy columns and 2 customer types there are 3 price columns of (100-77)/3 =
                // 7% each, summing to 98%. Without them and with 2 types there are 3 columns of
                // (100-58)/3 = 14%, summing to 100%.
                if (hasFarmasi) {
                    val priceCols = 1 + customerTypeNames.size
                    val totalFixedPct = 10 + 28 + 6 + 8 + 7 + 10 + 8 // 77%
                    val pricePct = (100 - totalFixedPct) / priceCols
                    append("<col style=\"width:10%\">")
                    append("<col style=\"width:28%\">")
                    append("<col style=\"width:6%\">")
                    append("<col style=\"width:8%\">")
                    append("<col style=\"width:7%\">")
                    append("<col style=\"width:10%\">")
                    append("<col style=\"width:8%\">")
                    repeat(priceCols) { append("<col style=\"width:${pricePct}%\">") }
                } else {
                    val priceCols = 1 + customerTypeNames.size
                    val totalFixedPct = 12 + 38 + 8 // 58%
                    val pricePct = (100 - totalFixedPct) / priceCols
                    append("<col style=\"width:12%\">")
                    append("<col style=\"width:38%\">")
                    append("<col style=\"width:8%\">")
                    repeat(priceCols) { append("<col style=\"width:${pricePct}%\">") }
                }
                append("</colgroup>")

                // Header
                append("<thead><tr>")
                // This header order must match the cell order appended in every row kind below, or
                // columns shift.
                append("<th>Kode</th>")
                append("<th>Nama</th>")
                append("<th>Sat</th>")
                if (hasFarmasi) {
                    append("<th>Kategori</th>")
                    append("<th>Bentuk</th>")
                    append("<th>BPOM</th>")
                    append("<th class=\"right\">HET</th>")
                }
                append("<th class=\"right\">Harga</th>")
                // Each customer type gets a column headed by its name prefixed with "H.".
                customerTypeNames.forEach { ct -> append("<th class=\"right\">H.${escHtml(ct)}</th>") }
                append("</tr></thead><tbody>")

                // Detail per produk
                produkList.forEach { item ->
                    val p = item.produk
                    // Baris main
                    append("<tr>")
                    append("<td>${escHtml(p.kode)}</td>")
                    append("<td>${escHtml(p.nama ?: "")}</td>")
                    append("<td>${escHtml(p.satuan ?: "")}</td>")
                    if (hasFarmasi) {
                        val f = item.farmasi
                        // A null or unrecognised category prints "-". The labels are fixed markup,
                        // so they are appended without escaping.
                        val kategoriLabel = when (f?.kategoriObat) {
                            "OBAT_BEBAS" -> "<span style=\"color:#2e7d32;\">Bebas</span>"
                            "OBAT_TERBATAS" -> "<span style=\"color:#f9a825;\">Terbatas</span>"
                            "OBAT_KERAS" -> "<span style=\"color:#c62828;\">Keras</span>"
                            "PSIKOTROPIKA" -> "<span style=\"color:#e65100;\">Psikotropika</span>"
                            "NARKOTIKA" -> "<span style=\"color:#b71c1c;font-weight:bold;\">Narkotika</span>"
                            "OBAT_HERBAL" -> "<span style=\"color:#1565c0;\">Herbal</span>"
                            else -> "-"
                        }
                        append("<td>$kategoriLabel</td>")
                        append("<td>${escHtml(f?.bentukSediaan ?: "-")}</td>")
                        append("<td>${escHtml(f?.noRegBpom ?: "-")}</td>")
                        // A missing HET shows "-" rather than 0, unlike the price columns.
                        append("<td class=\"right\">${f?.het?.let { formatReportNumber(it) } ?: "-"}</td>")
                    }
                    // A null product price prints as 0.
                    append("<td class=\"right\">${formatReportNumber(p.harga ?: 0.0)}</td>")
                    customerTypeNames.forEach { ct ->
                        append("<td class=\"right\">${formatReportNumber(item.hargaPerCustomerType[ct] ?: 0.0)}</td>")
                    }
                    append("</tr>")

                    // Baris metadata farmasi (jika ada data selain HET/kategori/bentuk/bpom)
                    val f = item.farmasi
                    // The metadata row is added only when this product has pharmacy data and at
                    // least one of the five text fields is non-null.
                    if (hasFarmasi && f != null) {
                        val metaParts = buildList {
                            f.indikasi?.let { add("Indikasi: $it") }
                            f.komposisi?.let { add("Komposisi: $it") }
                            f.dosis?.let { add("Dosis: $it") }
                            f.aturanPakai?.let { add("Aturan: $it") }
                            f.kemasan?.let { add("Kemasan: $it") }
                        }
                        if (metaParts.isNotEmpty()) {
                            // Here the count is 3 base columns + 4 pharmacy + 1 price + the
                            // customer types; for example, 2 types give colspan 10, spanning the
                            // whole row.
                            val colspanCount = if (hasFarmasi) 8 + customerTypeNames.size else 4 + customerTypeNames.size
                            append("<tr style=\"color:#555;font-size:8pt;\">")
                            // The parts are joined with " | " and the whole text is escaped once.
                            append("<td colspan=\"$colspanCount\" style=\"padding:1px 4px;\">${escHtml(metaParts.joinToString(" | "))}</td>")
                            append("</tr>")
                        }
                    }

                    // Baris multi-satuan
                    item.multiPrices.forEach { ms ->
                        val qty = ms.qty ?: 0.0
                        // The unit column shows the sub-unit name followed by its quantity in
                        // parentheses; a null qty counts as 0.
                        val subSatuan = escHtml(ms.satuan ?: "") + "(" + formatReportNumber(qty) + ")"
                        append("<tr style=\"color:#1a237e;\">")
                        append("<td>${escHtml(ms.barcode ?: "")}</td>")
                        append("<td></td>") // nama kosong
                        append("<td>$subSatuan</td>")
                        // Four empty cells keep the price cells aligned under the pharmacy
                        // columns.
                        if (hasFarmasi) { append("<td></td><td></td><td></td><td></td>") }
                        append("<td class=\"right\">${formatReportNumber(ms.harga ?: 0.0)}</td>")
                        customerTypeNames.forEach { ct ->
                            val baseH = item.hargaPerCustomerType[ct] ?: 0.0
                            // Customer-type prices for a sub-unit are the base customer price
                            // times qty; for example, base 5000 and qty 12 give 60000. A base of 0
                            // or less prints 0. The Harga column instead uses the sub-unit's own
                            // stored price.
                            val calcH = if (baseH > 0) qty * baseH else 0.0
                            append("<td class=\"right\">${formatReportNumber(calcH)}</td>")
                        }
                        append("</tr>")
                    }

                    // Baris varian
                    val varians = varianByKode[p.kode] ?: emptyList()
                    varians.forEach { v ->
                        val varianLabel = buildString {
                            // The label is nilai1, followed by " / nilai2" when nilai2 is present.
                            append(v.nilai1 ?: "")
                            if (v.nilai2 != null) append(" / ${v.nilai2}")
                        }
                        append("<tr style=\"color:#7b1fa2;font-size:9pt;\">")
                        append("<td>${escHtml(v.barcode ?: "")}</td>")
                        append("<td style=\"padding-left:16px;\">↳ ${escHtml(varianLabel)}</td>")
                        append("<td></td>")  // satuan kosong di baris sub-varian
                        if (hasFarmasi) { append("<td></td><td></td><td></td><td></td>") }
                        // The variant price falls back to the product price, then to 0.
                        append("<td class=\"right\">${formatReportNumber(v.harga ?: p.harga ?: 0.0)}</td>")
                        // Variant rows leave the customer-type cells empty so the column count
                        // still matches the header.
                        customerTypeNames.forEach { ct ->
                            append("<td></td>")
                        }
                        append("</tr>")
                    }
                }
                // Each jenis closes its own table before the next jenis heading.
                append("</tbody></table>")
            }
        }
    }

    // The title switches to the pharmacy form whenever any active product has pharmacy data, and
    // the page is always landscape.
    return buildReportHtml(
        title = if (hasFarmasi) "Daftar Produk Farmasi" else "Daftar Produk",
        subtitle = "Dicetak: ${getCurrentDateTime()}",
        tableHtml = tableHtml,
        companyName = companyName,
        companyAddress = companyAddress,
        companyPhone = companyPhone,
        isLandscape = true
    )
}
