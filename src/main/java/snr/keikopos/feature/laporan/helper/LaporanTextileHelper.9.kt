package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

// Purchase-of-units report builder. It filters the unit and purchase-head records
// by period, code and unit id, sorts the units, builds one row per unit with its
// purchase head details, then groups and totals the report.
fun generatePembelianUnit(dari: String, sampai: String, kodeBarang: String?, unitId: String?): ListReportData {
    val rep = RepositoryHelper.getSumberDataLaporan()
    val sumberStok = RepositoryHelper.getSumberDataStok()
    var units = runBlocking { sumberStok.unitSemua() }.filter {
        // The period bounds are compared as strings, so created must use the same sortable format
        // as dari and sampai; both bounds are inclusive.
        !it.created.isNullOrBlank() && it.created!! >= dari && it.created!! <= sampai
    }
    if (!kodeBarang.isNullOrBlank()) units = units.filter { it.kodeBarang == kodeBarang }
    if (!unitId.isNullOrBlank()) units = units.filter { it.id == unitId }

    val headers = listOf("No. DO", "NoTrx Beli", "Tanggal", "Supplier", "Kode Produksi", "Barcode", "Nama Unit", "Qty", "HPP", "Nilai", "Status")
    // With no matching units, the report is returned with headers but no rows, and grouping and
    // totals are skipped.
    if (units.isEmpty()) return ListReportData("PEMBELIAN UNIT", "Periode: $dari s/d $sampai", headers, emptyList())

    // Several purchase heads can share one DO number; only the one with the latest tanggal is
    // kept, and heads without a DO number are dropped.
    val beliHeads = runBlocking { rep.beliSemuaHeads() }.filter { !it.noDo.isNullOrBlank() }.groupBy { it.noDo!! }
        .mapValues { (_, heads) -> heads.maxByOrNull { it.tanggal ?: "" } }

    // Order: noDo > kodeProduksi > nama unit
    val sortedUnits = units.sortedWith(
        compareBy(
            { it.noDo ?: "" },
            { it.kodeProduksi ?: "" },
            { it.nama ?: "" }
        )
    )

    val rows = sortedUnits.map { u ->
        val head = u.noDo?.let { beliHeads[it] }
        listOf(
            u.noDo?.takeIf { it.isNotBlank() } ?: "Tanpa No. DO",
            head?.noTrx ?: "-",
            (u.created ?: "").take(16),
            u.namaSupplier ?: head?.namaSupplier ?: u.supplierKode ?: "-",
            u.kodeProduksi ?: "-",
            u.barcode ?: "-",
            u.nama ?: "-",
            formatReportNumber(u.stok),
            formatReportNumber(u.hpp),
            formatReportNumber(u.stok * u.hpp),
            u.status
        )
    }

    val baseReport = ListReportData(
        title = "PEMBELIAN UNIT",
        subtitle = "Periode: $dari s/d $sampai",
        headers = headers,
        rows = rows
    )

    // Constant columns are hoisted before grouping, so the grouping keys may be missing from the
    // remaining headers.
    val hoisted = hoistConstantColumns(baseReport)
    val grouped = hoisted.toGroupedReport(listOf("No. DO", "NoTrx Beli", "Supplier"))

    // When grouping yields no groups, the report stays flat with a single TOTAL footer.
    val finalReport = if (grouped.groups.isEmpty()) {
        // Flat mode
        hoisted.copy(footer = buildAlignedSummary(hoisted.headers, hoisted.rows, "TOTAL", "roll"))
    } else {
        // Grouped mode
        val detailHeaders = grouped.groups.first().detailHeaders
        val groupsWithFooter = grouped.groups.map { g ->
            g.copy(footer = buildAlignedSummary(detailHeaders, g.detailRows, "Sub Total", "roll"))
        }
        // The grand total is taken from the detail rows of all groups, not by adding up the
        // subtotals.
        val grandRows = grouped.groups.flatMap { it.detailRows }
        grouped.copy(
            groups = groupsWithFooter,
            footer = buildAlignedSummary(detailHeaders, grandRows, "TOTAL", "roll")
        )
    }
    return finalReport
}
