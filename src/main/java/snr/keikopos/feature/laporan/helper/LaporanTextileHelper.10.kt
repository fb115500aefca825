package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

// Aging report for units: it loads unit stock, sorts it by age,
// filters rows by a minimum age and adds summary rows, with or without groups.
// Members used here but declared elsewhere in this file:
//   suspend fun loadUnits(stok: SumberDataStok, kodeBarang: String?, status: String?, unitId: String? = null): List<BarangUnitEntity>
//   fun generatePembelianUnit(dari: String, sampai: String, kodeBarang: String? = null, unitId: String? = null): ListReportData
//   fun buildAlignedSummary(headers: List<String>, rows: List<List<String?>>, label: String, note: String? = null): List<List<String?>>
//   private fun generateAgingUnitUmurHari(today: LocalDate, created: String?): Int

fun generateAgingUnit(
    status: String? = null,
    kodeBarang: String? = null,
    minUmurHari: Int = 0,
): ListReportData {
    // Aging selalu dari unit tracking lewat loadUnits.
    val sumber = RepositoryHelper.sumberDataStok
    val units = runBlocking { loadUnits(sumber, kodeBarang, status) }

    val headers = listOf(
        "Kode Barang",
        "Nama Barang",
        "No. DO",
        "Lokasi",
        "Barcode",
        "Nama Unit",
        "Stok",
        "Nilai HPP",
        "Status",
        "Umur (hari)",
        "Tanggal Beli",
    )
    // An empty unit list returns before the product lookup, leaving no rows and no summary.
    if (units.isEmpty()) return ListReportData("AGING UNIT", "", headers, emptyList())

    // Deleted products are left out, so their units show an empty name.
    val barangMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }.associateBy { it.kode }

    val todayEpoch = Clock.System.now()
        .toLocalDateTime(TimeZone.currentSystemDefault()).date

    // Age is computed once for sorting and again per row, so both passes must use the same
    // todayEpoch for the order to match the printed ages.
    val sorted = units.sortedByDescending { generateAgingUnitUmurHari(todayEpoch, it.created) }
    val rows = sorted.mapNotNull { u ->
        val umur = generateAgingUnitUmurHari(todayEpoch, u.created)
        // With a positive minimum, rows of unknown age (negative) are dropped and the bound is
        // exclusive: minUmurHari = 30 keeps only units aged 31 days or more. A minimum of 0 keeps
        // every row, including unknown ages.
        if (minUmurHari > 0 && (umur < 0 || umur <= minUmurHari)) {
            null
        } else {
            listOf(
                u.kodeBarang,
                barangMap[u.kodeBarang]?.nama ?: "",
                u.noDo ?: "-",
                u.lokasi ?: "-",
                u.barcode ?: u.nama ?: u.id,
                u.nama ?: "-",
                formatReportNumber(u.stok),
                formatReportNumber(u.stok * u.hpp),
                u.status,
                if (umur < 0) "-" else umur.toString(),
                (u.created ?: "").take(10),
            )
        }
    }

    val rpt = ListReportData("AGING UNIT", "", headers, rows).hoistConstantColumns()
    // Selalu grouped
    val grouped = rpt.toGroupedReport(listOf("Kode Barang", "Nama Barang"))
    // When grouping yields no groups, the flat report gets one TOTAL summary; otherwise each group
    // gets a Sub Total and the grand TOTAL is built over all detail rows.
    return if (grouped.groups.isEmpty()) {
        rpt.copy(summary = buildAlignedSummary(rpt.headers, rpt.rows, "TOTAL"))
    } else {
        // All groups are assumed to share the first group's detail headers, so one header list
        // serves every summary.
        val detailHdrs = grouped.groups.first().detailHeaders
        val groupsWithSummary = grouped.groups.map { g ->
            g.copy(summary = buildAlignedSummary(detailHdrs, g.detailRows, "Sub Total"))
        }
        grouped.copy(
            groups = groupsWithSummary,
            summary = buildAlignedSummary(detailHdrs, grouped.groups.flatMap { it.detailRows }, "TOTAL"),
        )
    }
}
