package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

// Sales-per-unit report for a date range: sold units per product, grouped by production code and name.
fun generatePenjualanUnit(dari: String, sampai: String): ListReportData {
    val sumber = RepositoryHelper.sumberDataLaporan
    val sumberStok = RepositoryHelper.sumberDataStok
    val units = runBlocking { sumberStok.unitSemua() }
    val unitMap = units.associateBy { it.id }
    // Soft-deleted products are dropped, so their units still get rows but with an empty name.
    val bMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }.filter { it.isDeleted == 0 }.associateBy { it.kode }
    val unitsByBarang = units.groupBy { it.kodeBarang }

    val jualByKode = runBlocking { sumber.jualDetailsRentang(dari, sampai) }
        .groupBy { it.kodeBarang }

    val rows = buildList {
        for ((kodeBarang, barisUnit) in unitsByBarang) {
            val b = bMap[kodeBarang]
            val jualDetails = jualByKode[kodeBarang] ?: emptyList()
            val unitIds = barisUnit.map { it.id }.toSet()
            // Only sales tied to a unit of this product count, so details with no unit or another
            // product's unit are left out.
            val unitDetails = jualDetails.filter { it.unitId != null && it.unitId in unitIds }

            // unitId is non-null here, because the filter above drops null unitId entries, so the
            // !! cannot throw.
            for ((unitIdK, details) in unitDetails.groupBy { it.unitId!! }) {
                val unit = unitMap[unitIdK] ?: continue
                // Null qty or subTotal counts as 0 instead of failing the sum.
                val totalQty = details.sumOf { it.qty ?: 0.0 }
                val totalNilai = details.sumOf { it.subTotal ?: 0.0 }
                // One transaction can hold several lines for the same unit, so its number appears
                // once while the count below counts lines.
                val noTrxs = details.map { it.noTrx }.distinct().joinToString(", ")
                add(listOf(
                    unit.kodeProduksi ?: "",
                    b?.nama ?: "",
                    unit.barcode ?: "",
                    formatReportNumber(totalQty), formatReportNumber(totalNilai),
                    "${details.size}trx", noTrxs
                ))
            }
        }
    }

    // Columns with the same value in every row are moved out, then rows are grouped by code and
    // name.
    return ListReportData(
        "PENJUALAN UNIT", "Periode: $dari s/d $sampai",
        listOf("Kode Produksi", "Nama", "Barcode", "Total Qty", "Total Nilai", "Jml Trx", "No Trx"),
        rows
    ).hoistConstantColumns().toGroupedReport(listOf("Kode Produksi", "Nama"))
}
