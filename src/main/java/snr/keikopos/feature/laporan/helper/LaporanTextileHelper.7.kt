package snr.keikopos.feature.laporan.helper

import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport

// Builds the WIP unit report: rolls currently at a contractor, with their age and contractor details.
fun generateUnitWip(): ListReportData {
    val sumberStok = RepositoryHelper.sumberDataStok
    val units = runBlocking { sumberStok.unitStatus("WIP") }
    val bMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }
        .associateBy { it.kode }
    val titipMap = petaTitipUnit(units.map { it.id }.toSet())
    val hariIni = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    // Rolls with no titip info or no send date sort first, since compareBy orders null keys before
    // non-null ones; ties then fall back to production code and barcode.
    val urut = units.sortedWith(
        compareBy(
            { titipMap[it.id]?.tglKirim },
            { it.kodeProduksi },
            { it.barcode },
        ),
    )
    val rowStyles = mutableListOf<String>()
    val rows = urut.map { v ->
        val b = bMap[v.kodeBarang]
        val info = titipMap[v.id]
        // Nama rekanan: utamakan yang dicap di unit, lalu dari info titipnya
        val rekanan = v.rekananWip?.takeIf { it.isNotBlank() }
            ?: info?.rekanan?.takeIf { it.isNotBlank() } ?: "-"
        // Only the first ten characters are kept so a date-time string parses as a plain
        // yyyy-MM-dd date.
        val tglKirim = info?.tglKirim?.take(10) ?: ""
        // Age is null when the date is blank or fails to parse, and then shows as "-".
        val umur = tglKirim.takeIf { it.isNotBlank() }?.let {
            runCatching { LocalDate.parse(it).daysUntil(hariIni) }.getOrNull()
        }
        // One style is added per row in the same order as rows, so both lists stay index-aligned.
        rowStyles.add(gayaBarisUmurWip(umur, info?.belumAdaHasil ?: false))
        listOf(
            v.kodeProduksi ?: "",
            b?.nama ?: "",
            v.barcode ?: "",
            info?.noSpk?.takeIf { it.isNotBlank() } ?: "-",
            tglKirim.ifBlank { "-" },
            umur?.toString() ?: "-",
            rekanan,
            formatReportNumber(v.stok),
        )
    }
    return ListReportData(
        title = "UNIT WIP (DI REKANAN)",
        subtitle = "Roll yang sedang di rekanan — umur dihitung dari Tgl Kirim nota titipnya. Baris kuning ≥ 14 hari dan merah ≥ 30 hari yang belum ada hasil penerimaan.",
        headers = listOf("Kode Produksi", "Nama Barang", "Barcode", "No. SPK", "Tgl Kirim", "Umur (hari)", "Rekanan", "Stok"),
        rows = rows,
        rowStyles = rowStyles,
    ).hoistConstantColumns().toGroupedReport(groupByColumns = listOf("Kode Produksi", "Nama Barang"))
}
