package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

/**
 * Builds one row per unit after filtering by kodeBarang and unitId; a blank filter means no
 * filter. Barang with no units never appear.
 */
fun generateMutasiStockPerUnit(
    dari: String,
    sampai: String,
    kodeBarang: String? = null,
    unitId: String? = null,
): ListReportData {
    val returJualDao = DatabaseHelper.database.returJualDao()
    val returBeliDao = DatabaseHelper.database.returBeliDao()
    val sumber = RepositoryHelper.sumberDataLaporan
    val sumberStok = RepositoryHelper.sumberDataStok

    // Ambil semua unit, lalu saring berdasarkan barang dan unit yang dipilih
    var units = runBlocking { sumberStok.unitSemua() }
    if (!kodeBarang.isNullOrBlank()) {
        units = units.filter { it.kodeBarang == kodeBarang }
    }
    if (!unitId.isNullOrBlank()) {
        units = units.filter { it.id == unitId }
    }

    // Only barang that are not deleted are kept, so a unit of a deleted barang still gets a row
    // but with an empty name.
    val bMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }
        .associateBy { it.kode }
    val unitsByBarang = units.groupBy { it.kodeBarang }

    // Ambil data transaksi dalam rentang tanggal, dikelompokkan per kode barang
    val beliByKode = runBlocking { sumber.beliDetailsRentang(dari, sampai) }.groupBy { it.kodeBarang }
    val jualByKode = runBlocking { sumber.jualDetailsRentang(dari, sampai) }.groupBy { it.kodeBarang }
    val returJualByKode = runBlocking { returJualDao.selectDetailsByTanggalRange(dari, sampai) }
        .groupBy { it.kodeBarang }
    val returBeliByKode = runBlocking { returBeliDao.selectDetailsByTanggalRange(dari, sampai) }
        .groupBy { it.kodeBarang }

    val rows = mutableListOf<List<String>>()
    for ((kodeBarangK, barisUnit) in unitsByBarang) {
        val barang = bMap[kodeBarangK]
        val beliDetails = beliByKode[kodeBarangK] ?: emptyList()
        val jualDetails = jualByKode[kodeBarangK] ?: emptyList()
        val returJualDetails = returJualByKode[kodeBarangK] ?: emptyList()
        val returBeliDetails = returBeliByKode[kodeBarangK] ?: emptyList()

        for (unit in barisUnit) {
            // Unit yang dibuat dalam periode dihitung sebagai pembelian
            val createdInPeriode = (unit.created ?: "").isNotBlank() &&
                unit.created!! >= dari && unit.created!! <= sampai
            // Beli is not taken from beliByKode: a unit counts as bought only when it was created
            // in the period, and then its whole current stok is used. For example, stok 12.0 gives
            // beli 12.0.
            val beliQty = if (createdInPeriode) unit.stok else 0.0

            // A detail row belongs to this unit if either its unitId or its varianId equals the
            // unit id; a null qty counts as 0.0.
            val jualQty = jualDetails
                .filter { it.unitId == unit.id || it.varianId == unit.id }
                .sumOf { it.qty ?: 0.0 }
            val returJualQty = returJualDetails
                .filter { it.unitId == unit.id || it.varianId == unit.id }
                .sumOf { it.qty ?: 0.0 }
            val returBeliQty = returBeliDetails
                .filter { it.unitId == unit.id || it.varianId == unit.id }
                .sumOf { it.qty ?: 0.0 }

            // For example, beli 12, retur jual 2, jual 5 and retur beli 1 give masuk 14 and keluar
            // 6.
            val masuk = beliQty + returJualQty
            val keluar = jualQty + returBeliQty

            rows.add(
                listOf(
                    unit.kodeProduksi ?: "",
                    barang?.nama ?: "",
                    unit.barcode ?: "",
                    formatReportNumber(unit.stok),
                    unit.status,
                    formatReportNumber(beliQty),
                    formatReportNumber(jualQty),
                    formatReportNumber(returJualQty),
                    formatReportNumber(returBeliQty),
                    formatReportNumber(masuk),
                    formatReportNumber(keluar),
                )
            )
        }
    }

    val kenapa = "Periode: $dari s/d $sampai"
    val laporan = ListReportData(
        "MUTASI STOCK PER UNIT",
        kenapa,
        listOf(
            "Kode Produksi",
            "Nama",
            "Barcode",
            "Stok",
            "Status",
            "Beli",
            "Jual",
            "Retur Jual",
            "Retur Beli",
            "Masuk",
            "Keluar",
        ),
        rows,
    ).hoistConstantColumns()

    // The group keys must match the header names exactly.
    return laporan.toGroupedReport(listOf("Kode Produksi", "Nama"))
}
