package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

// ===== Stok per varian =====

fun generateStokPerVarian(): ListReportData {
    val sumberStok = RepositoryHelper.sumberDataStok
    val varian = runBlocking { sumberStok.varianSemua() }
    val barang = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }
    val barangMap = barang.associateBy { it.kode }
    // Keeps every variant, including those whose parent item is deleted or absent; such rows show
    // an empty parent name.
    val filtered = varian.filter { true }
    val mapped = filtered.map { v ->
        val parent = barangMap[v.kodeBarang]
        // Label is nilai1, plus " / nilai2" when present; a null nilai1 leaves an empty start.
        val nilaiLabel = buildString {
            append(v.nilai1 ?: "")
            if (v.nilai2 != null) append(" / ${v.nilai2}")
        }
        listOf(
            v.kodeBarang,
            parent?.nama ?: "",
            nilaiLabel,
            v.barcode ?: "",
            formatReportNumber(v.stok),
            formatReportNumber(v.hpp)
        )
    }
    val hoisted = hoistConstantColumns(ListReportData(
        title = "LAPORAN STOK PER VARIAN",
        subtitle = "",
        headers = listOf("Kode Induk", "Nama Induk", "Varian", "Barcode", "Stok", "HPP"),
        rows = mapped
    ))
    // Rows are grouped under parent code and name, so those headers must match the ones passed to
    // the report.
    return toGroupedReport(hoisted, listOf("Kode Induk", "Nama Induk"))
}

/**
 * Row style only for WIP with no result yet and a known age: 30 days or more gives "danger", 14 to
 * 29 gives "warn", anything else no style.
 */
fun gayaBarisUmurWip(umurHari: Int?, belumAdaHasil: Boolean): String = when {
    umurHari == null || !belumAdaHasil -> ""
    umurHari >= 30 -> "danger"
    umurHari >= 14 -> "warn"
    else -> ""
}
