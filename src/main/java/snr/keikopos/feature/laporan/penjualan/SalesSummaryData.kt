/*
 * Builds the sales summary for one period from sale note headers, their detail lines, and the item
 * master. Transaction count, gross total, discounts, charge and cash/non-cash amounts come from
 * the headers. HPP, the BKP split and the listed items come from the lines. The derived getters on
 * `SalesSummaryData` then compute net sales, profit and the average from those totals. `level` is
 * passed through unchanged, and every read blocks the caller through `runBlocking`.
 */
package snr.keikopos.feature.laporan.penjualan

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper

/** One sold line in the sales summary detail; laba = subtotal − disc − HPP. */
data class SalesSummaryDetail(
    val noTrx: String,
    val tanggal: String,
    val namaBarang: String,
    val qty: Double,
    val harga: Double,
    val discount: Double,
    val subTotal: Double,
    val hpp: Double,
) {
    /**
     * Example: subTotal 100, discount 10 and hpp 60 give laba 30.
     */
    val laba: Double get() = subTotal - discount - hpp
}

/** Sales summary of a period (SalesSummaryGenerator). Discount = line + note-end discounts. */
data class SalesSummaryData(
    val fromDate: String,
    val toDate: String,
    val level: SalesSummaryLevel,
    val totalTransactions: Int,
    val totalSales: Double,
    val totalDiscount: Double,
    val totalCharge: Double,
    val totalHpp: Double,
    val cashSales: Double,
    val cardSales: Double,
    val bkpSales: Double,
    val nonBkpSales: Double,
    val detailItems: List<SalesSummaryDetail>,
) {
    /**
     * Uses header figures only. Because `totalDiscount` holds both line and note-end discounts,
     * this matches summing `nettoNota` over the notes.
     */
    val netSales: Double get() = totalSales - totalDiscount + totalCharge
    val totalProfit: Double get() = netSales - totalHpp
    /**
     * With no transactions it returns 0 instead of dividing by zero.
     */
    val avgTransaction: Double get() = if (totalTransactions > 0) netSales / totalTransactions else 0.0
}

/** Ringkasan penjualan periode dari nota jual & detailnya; BKP/Non-BKP menurut master barang. */
fun muatSalesSummaryData(dari: String, sampai: String, level: SalesSummaryLevel): SalesSummaryData {
    val sumber = RepositoryHelper.sumberDataLaporan
    val heads = runBlocking { sumber.jualHeads(dari, sampai) }
    val details = runBlocking { sumber.jualDetailsRentang(dari, sampai) }
    // Maps item code to whether the master's `bkp` flag equals 1. Any other value counts as
    // non-BKP.
    val bkp = runBlocking { RepositoryHelper.barangRepository.getBarangList() }.associate { it.kode to (it.bkp == 1) }
    // A line whose code is null or absent from the master looks up null, not true, so it lands in
    // the non-BKP part. Both parts use line netto (subtotal minus line discount), so note-end
    // discount and charge are not in them.
    val (lineBkp, lineNonBkp) = details.partition { bkp[it.kodeBarang] == true }
    // In `detailItems`, the date keeps only its first ten characters. The name falls back to the
    // item code and then to an empty string.
    return SalesSummaryData(
        fromDate = dari,
        toDate = sampai,
        level = level,
        totalTransactions = heads.size,
        totalSales = heads.sumOf { it.total },
        totalDiscount = heads.sumOf { (it.discount ?: 0.0) + (it.discAkhir ?: 0.0) },
        totalCharge = heads.sumOf { it.charge ?: 0.0 },
        totalHpp = details.sumOf { it.subHpp ?: 0.0 },
        cashSales = heads.sumOf { it.tunai ?: 0.0 },
        cardSales = heads.sumOf { it.nonTunai ?: 0.0 },
        bkpSales = lineBkp.sumOf { (it.subTotal ?: 0.0) - (it.subDiscount ?: 0.0) },
        nonBkpSales = lineNonBkp.sumOf { (it.subTotal ?: 0.0) - (it.subDiscount ?: 0.0) },
        detailItems = details.map { d ->
            SalesSummaryDetail(
                d.noTrx, d.tanggal?.take(10) ?: "", d.namaBarang ?: d.kodeBarang ?: "", d.qty ?: 0.0,
                d.harga ?: 0.0, d.subDiscount ?: 0.0, d.subTotal ?: 0.0, d.subHpp ?: 0.0,
            )
        },
    )
}
