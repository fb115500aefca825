/*
 * Builds a list report of fees owed to partners (rekanan) on consignment orders. It loads all
 * orders and keeps the TITIP orders with a positive partner fee inside the date range. It then
 * groups them by partner id and turns each order into a printed row plus its raw amounts. After
 * that it applies the status filter and sums each group and the whole report. Each ReportGroup
 * travels paired with its five totals, so the footer adds numbers instead of reparsing formatted
 * text. The build runs inside runBlocking, so the caller's thread waits until every repository
 * read is done.
 */
package snr.keikopos.feature.laporan.produksi

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.produksi.ProductionLabels

/**
 * Laporan Utang Rekanan: per rekanan → daftar order atas namanya,
 * total fee, sudah dibayar, sisa, plus total keseluruhan.
 */
fun buildLaporanUtangRekanan(
    dari: String,
    sampai: String,
    selectedStatus: String,
    labels: ProductionLabels,
): ListReportData = runBlocking {
    val repo = RepositoryHelper.sumberDataProduksi
    val barangRepo = RepositoryHelper.barangRepository

    val all = repo.spkSemua().filter { it.tipeProduksi == "TITIP" && it.feeRekanan > 0 }
    // Dates are compared as strings, using tglTerima, then tanggal, then an empty string. An order
    // with neither date fails any non-empty lower bound but passes any upper bound. The same
    // fallback orders the rows.
    val filtered = all.filter {
        (dari.isEmpty() || (it.tglTerima ?: it.tanggal ?: "") >= dari) &&
            (sampai.isEmpty() || (it.tglTerima ?: it.tanggal ?: "") <= sampai)
    }.sortedBy { it.tglTerima ?: it.tanggal ?: "" }

    val byRekanan = filtered.groupBy { it.rekananId ?: "" }
    val rekananNamaMap = repo.namaRekananPerId()

    val groups = byRekanan.entries.sortedBy { it.key }.map { (rekananId, spks) ->
        val rekananNama = if (rekananId.isBlank()) "(tanpa rekanan)" else (rekananNamaMap[rekananId] ?: rekananId)
        val rows = spks.map { spk ->
            val sudahDibayar = spk.jasaDibayar
            // Worked example: fee 1000, paid 700 and claim 400 give -100. This is clamped to 0, so
            // the order counts as LUNAS, and an overpaid order never lowers the group's remaining
            // total.
            val sisa = (spk.feeRekanan - sudahDibayar - spk.klaimRekanan).coerceAtLeast(0.0)
            val statusLunas = if (sisa <= 0.0) "LUNAS" else "BELUM LUNAS"
            // A failed or empty product lookup falls back to the product code, and the name is cut
            // to 24 characters to fit its column.
            val namaProduk = runCatching { barangRepo.getVBarangByKode(spk.kodeProduk)?.nama }
                .getOrNull() ?: spk.kodeProduk
            // PPh 23 is summed from this order's payment records, looked up by noSpk, and is zero
            // when there are none. The paid amount comes from jasaDibayar on the order itself, not
            // from these records.
            val bayarList = repo.bayarPerSpk()[spk.noSpk].orEmpty()
            val totalPph23 = bayarList.sumOf { it.pph23 }
            // Each row keeps its amounts beside the printed cells, so the totals add the numbers.
            listOf(
                spk.noSpk,
                spk.noNota ?: "",
                spk.tglTerima ?: spk.tanggal ?: "",
                namaProduk.take(24),
                formatReportNumber(spk.feeRekanan),
                formatReportNumber(spk.klaimRekanan),
                formatReportNumber(sudahDibayar),
                formatReportNumber(totalPph23),
                formatReportNumber(sisa),
                statusLunas,
            ) to listOf(spk.feeRekanan, spk.klaimRekanan, sudahDibayar, totalPph23, sisa)
        }
        // The status must match exactly (ignoring case), so "LUNAS" does not match "BELUM LUNAS".
        val filteredRows = if (selectedStatus.isBlank()) rows else rows.filter { (row, _) ->
            row[9].equals(selectedStatus, ignoreCase = true)
        }
        // Totals cover only the rows that passed the status filter.
        val totalFee = filteredRows.sumOf { it.second[0] }
        val totalKlaim = filteredRows.sumOf { it.second[1] }
        val totalDibayar = filteredRows.sumOf { it.second[2] }
        val totalPph23 = filteredRows.sumOf { it.second[3] }
        val totalSisa = filteredRows.sumOf { it.second[4] }
        ReportGroup(
            headData = listOf(
                "Rekanan: $rekananNama",
                "Jumlah nota: ${filteredRows.size}",
                "Total fee: ${formatReportNumber(totalFee)}",
                "Klaim retur (barang reject): ${formatReportNumber(totalKlaim)}",
                "Sudah dibayar: ${formatReportNumber(totalDibayar)}",
                "PPh 23 dipotong: ${formatReportNumber(totalPph23)}",
                "Sisa: ${formatReportNumber(totalSisa)}",
            ),
            detailHeaders = listOf(
                "No.SPK", "Nota Titip", "Tgl Terima", "Produk",
                "Fee Rekanan", "Klaim", "Dibayar", "PPh 23", "Sisa", "Status",
            ),
            detailRows = filteredRows.map { it.first },
            subtotalRow = listOf(
                "", "", "", "Subtotal",
                formatReportNumber(totalFee), formatReportNumber(totalKlaim),
                formatReportNumber(totalDibayar), formatReportNumber(totalPph23),
                formatReportNumber(totalSisa), "",
            ),
        ) to listOf(totalFee, totalKlaim, totalDibayar, totalPph23, totalSisa)
    }

    // Grand totals add each group's totals. A group whose rows were all filtered out still
    // appears, with zero subtotals.
    val grandFee = groups.sumOf { it.second[0] }
    val grandKlaim = groups.sumOf { it.second[1] }
    val grandDibayar = groups.sumOf { it.second[2] }
    val grandPph23 = groups.sumOf { it.second[3] }
    val grandSisa = groups.sumOf { it.second[4] }

    // A period line is shown when either bound is given; an open side is left blank.
    val periode = if (dari.isNotBlank() || sampai.isNotBlank()) "Periode: $dari s/d $sampai" else "Semua periode"
    // The footer and columnWidths both have ten entries, matching the ten detail columns, and the
    // widths add up to 100%.
    ListReportData(
        title = "UTANG JASA REKANAN — ${labels.menuProduksi}",
        subtitle = periode,
        groups = groups.map { it.first },
        footers = listOf(
            "GRAND TOTAL", "", "", "",
            formatReportNumber(grandFee), formatReportNumber(grandKlaim),
            formatReportNumber(grandDibayar), formatReportNumber(grandPph23),
            formatReportNumber(grandSisa), "",
        ),
        columnWidths = listOf("12%", "10%", "9%", "17%", "10%", "9%", "10%", "8%", "9%", "6%"),
    )
}
