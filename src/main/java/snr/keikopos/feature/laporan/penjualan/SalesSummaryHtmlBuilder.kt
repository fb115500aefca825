/*
 * Renders sales summary data as report HTML: it always builds a label/value summary table, then
 * adds a BKP split table and a per-item detail table depending on the report level. The tables are
 * concatenated into one string, which is passed to buildReportHtml with a fixed title and a
 * subtitle showing the date range. The private helpers below only append escaped rows and format
 * numbers.
 */
package snr.keikopos.feature.laporan.penjualan

import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.html_builder.buildReportHtml
import snr.keikopos.feature.laporan.html_builder.escHtml

fun buildSalesSummaryHtml(data: SalesSummaryData): String {
    return buildString {
        append("<table class=\"resizable\"><colgroup><col><col></colgroup>")
        append("<thead><tr><th>Keterangan</th><th class=\"right\">Nilai</th></tr></thead><tbody>")
        // The transaction count is printed with toString, not formatReportNumber, so it gets none
        // of the report number formatting.
        appendRow("Total Transaksi", data.totalTransactions.toString())
        appendRow("Total Penjualan", formatAmount(data.totalSales))
        appendRow("Total Diskon", formatAmount(data.totalDiscount))
        appendRow("Total Charge", formatAmount(data.totalCharge))
        appendRow("Penjualan Bersih", formatAmount(data.netSales))
        appendRow("Total HPP", formatAmount(data.totalHpp))
        appendRow("Laba Kotor", formatAmount(data.totalProfit))
        appendRow("Penjualan Tunai", formatAmount(data.cashSales))
        appendRow("Penjualan Kartu", formatAmount(data.cardSales))
        appendRow("Rata-rata per Transaksi", formatAmount(data.avgTransaction))
        append("</tbody></table>")

        // Only the BKP_NON_BKP level adds this second table of BKP versus non-BKP sales.
        if (data.level == SalesSummaryLevel.BKP_NON_BKP) {
            append("<table class=\"resizable\"><colgroup><col><col></colgroup>")
            append("<thead><tr><th>Keterangan</th><th class=\"right\">Nilai</th></tr></thead><tbody>")
            appendRow("Penjualan BKP", formatAmount(data.bkpSales))
            appendRow("Penjualan Non-BKP", formatAmount(data.nonBkpSales))
            append("</tbody></table>")
        }

        // Levels compare by enum declaration order, so WITH_DETAIL, MORE_DETAIL and BKP_NON_BKP
        // all pass this check, while NO_DETAIL and SUMMARY do not. An empty detail list skips the
        // table entirely instead of rendering headers with no rows.
        if (data.level >= SalesSummaryLevel.WITH_DETAIL && data.detailItems.isNotEmpty()) {
            // BKP_NON_BKP is declared after MORE_DETAIL, so it also gets the HPP and profit
            // columns.
            val moreDetail = data.level >= SalesSummaryLevel.MORE_DETAIL
            // This must equal the header count: 7 base headers, plus HPP and Laba, gives 9.
            val detCols = if (moreDetail) 9 else 7
            append("<table class=\"detail-table resizable\"><colgroup>")
            repeat(detCols) { append("<col>") }
            append("</colgroup>")
            append("<thead><tr><th>No.Trx</th><th>Tgl</th><th>Barang</th>")
            append("<th class=\"right\">Qty</th><th class=\"right\">Harga</th><th class=\"right\">Disc</th>")
            append("<th class=\"right\">Subtotal</th>")
            if (moreDetail) { append("<th class=\"right\">HPP</th><th class=\"right\">Laba</th>") }
            append("</tr></thead><tbody>")
            // Text fields are escaped, while numeric cells come from formatReportNumber and are
            // appended without escaping.
            data.detailItems.forEach { det ->
                append("<tr>")
                append("<td>${escHtml(det.noTrx)}</td>")
                append("<td>${escHtml(det.tanggal)}</td>")
                append("<td>${escHtml(det.namaBarang)}</td>")
                append("<td class=\"right\">${formatAmount(det.qty)}</td>")
                append("<td class=\"right\">${formatAmount(det.harga)}</td>")
                append("<td class=\"right\">${formatAmount(det.discount)}</td>")
                append("<td class=\"right\">${formatAmount(det.subTotal)}</td>")
                // This uses the same condition as the extra headers, so each row has as many cells
                // as the header row.
                if (moreDetail) {
                    append("<td class=\"right\">${formatAmount(det.hpp)}</td>")
                    append("<td class=\"right\">${formatAmount(det.laba)}</td>")
                }
                append("</tr>")
            }
            append("</tbody></table>")
        }
    }.let { tableHtml ->
        buildReportHtml(
            title = "LAPORAN PENJUALAN",
            subtitle = "Periode: ${data.fromDate} s/d ${data.toDate}",
            tableHtml = tableHtml
        )
    }
}

/**
 * Both the label and the value are escaped, including already-formatted numbers.
 */
private fun StringBuilder.appendRow(label: String, value: String) {
    append("<tr><td>${escHtml(label)}</td><td class=\"right\">${escHtml(value)}</td></tr>")
}

/**
 * This is the single point of numeric formatting for both summary and detail cells.
 */
private fun formatAmount(v: Double): String = formatReportNumber(v)
