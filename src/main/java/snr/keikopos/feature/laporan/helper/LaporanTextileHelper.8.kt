package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

// Builds the HPP (cost of goods) report for finished products from completed production
// orders, their materials and results, variants, units, products and partners.
fun generateHppProdukJadi(dari: String, sampai: String): ListReportData {
    val sp = DatabaseHelper.getSumberDataProduksi()
    val stok = RepositoryHelper.getSumberDataStok()
    // Only orders with status exactly "COMPLETED" produce rows; the dari and sampai bounds appear
    // only in the period text and filter nothing.
    val spkList = runBlocking { sp.spkSemua() }.filter { it.status == "COMPLETED" }
    val allVariants = runBlocking { stok.varianSemua() }
    val variantMap = allVariants.associateBy { it.id }
    val unitMap = runBlocking { stok.unitSemua() }.associateBy { it.id }
    // Deleted products are left out, so their results show the raw product code instead of a name.
    val bMap = runBlocking { RepositoryHelper.getSumberDataStok().vBarangSemua() }.filter { it.isDeleted == 0 }.associateBy { it.kode }
    val rMap = runBlocking { sp.rekananSemua() }.associateBy { it.id }

    val allMaterials = runBlocking { sp.bahanSemua() }
    val allResults = runBlocking { sp.hasilSemua() }

    val materialsBySpk = allMaterials.groupBy { it.noSpk }
    val resultsBySpk = allResults.groupBy { it.noSpk }

    val rows = spkList.map { spk ->
        val materials = materialsBySpk[spk.noSpk] ?: emptyList()
        val results = resultsBySpk[spk.noSpk] ?: emptyList()

        var totalHppMaterial = 0.0
        materials.forEach { m ->
            val varian = variantMap[m.varianId]
            val unit = unitMap[m.unitId]
            // Cost per material line prefers the variant's HPP, falls back to the unit's HPP, and
            // counts as 0 when neither is found.
            val hppBahan = if (varian != null) varian.hpp else (unit?.hpp ?: 0.0)
            totalHppMaterial += (m.qty * hppBahan)
        }

        val totalQtyHasil = results.sumOf { it.qty }
        // Zero or negative total result quantity gives 0 per unit instead of dividing by zero;
        // e.g. material cost 1,500,000 over 300 units gives 5,000 per unit.
        val hppPerUnit = if (totalQtyHasil > 0) totalHppMaterial / totalQtyHasil else 0.0

        val produkJadi = results.map { r ->
            val nama = bMap[r.kodeProduk]?.nama ?: r.kodeProduk
            "$nama (${r.qty})"
        }.joinToString(", ")

        val rekananNama = rMap[spk.rekananId]?.nama ?: "-"

        listOf(
            spk.noSpk, spk.kodeProduksi ?: "-", rekananNama,
            formatReportNumber(totalHppMaterial),
            formatReportNumber(totalQtyHasil),
            formatReportNumber(hppPerUnit),
            produkJadi
        )
    }

    val periode = "Periode: $dari s/d $sampai"
    val report = ListReportData(
        title = "HPP PRODUK JADI (TITIP PRODUKSI)",
        periode = periode,
        headers = listOf("No SPK", "Kode Produksi", "Rekanan", "Total HPP Material", "Qty Hasil", "HPP/Unit", "Produk Jadi"),
        rows = rows
    )

    // Rows are grouped by production code after constant columns are lifted out.
    return report.hoistConstantColumns().toGroupedReport(listOf("Kode Produksi"))
}
