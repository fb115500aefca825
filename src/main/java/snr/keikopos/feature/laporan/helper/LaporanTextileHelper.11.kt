package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.hoistConstantColumns
import snr.keikopos.feature.laporan.generator.toGroupedReport
import snr.keikopos.feature.laporan.html_builder.denganJudulJenis

// ═══════════════════════════════════════════════════════════
// STOK UNIT PER LOKASI
// ═══════════════════════════════════════════════════════════
fun generateStokUnitPerLokasi(
    lokasi: String? = null,
    kodeBarang: String? = null,
): ListReportData {
    val sumberStok = RepositoryHelper.sumberDataStok
    val units =
        runBlocking { loadUnits(sumberStok, kodeBarang, null, lokasi) }
    val bMap = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
        .filter { it.isDeleted == 0 }.associateBy { it.kode }
    val namaJenis = runBlocking { RepositoryHelper.jenisRepository.getJenisList() }
        .filter { it.isDeleted == 0 }.associate { it.kode to (it.nama ?: it.kode) }

    val headers = listOf(
        "Lokasi",
        "Kode Barang",
        "Nama",
        "Jml Unit",
        "Total Meter",
        "Tersedia",
        "WIP",
        "Terjual",
        "Habis",
        "Nilai"
    )
    val rows = mutableListOf<List<Any>>()
    val rowStyles = mutableListOf<String?>()

    // Units grouped by location, then by item code within each location.
    val perLokasi = units.groupBy { it.lokasi ?: "-" }
    perLokasi.forEach { (lk, list) ->
        val perBarang = list.groupBy { it.kodeBarang }.entries.toList()
        // Item groups are arranged under jenis headings; the heading spans all columns except
        // Lokasi, which is prepended per row below.
        val susunan = perBarang.denganJudulJenis(
            { (kode, _) -> bMap[kode]?.jenis ?: "" },
            { (kode, _) -> bMap[kode]?.nama ?: kode },
            headers.size - 1,
            { kode -> namaJenis[kode] ?: kode },
        ) { (kode, unitList) ->
            val totalM = unitList.sumOf {
                // Uses meterCloth when present, otherwise the remaining length panjangAwal minus
                // panjangPotong, e.g. 50.0 - 12.5 gives 37.5.
                it.meterCloth ?: (it.panjangAwal - it.panjangPotong)
            }
            // PARTIAL units are counted as available together with TERSEDIA, so Tersedia can
            // exceed the count of fully intact units.
            val tersedia = unitList.count { it.status == "TERSEDIA" || it.status == "PARTIAL" }
            val wip = unitList.count { it.status == "WIP" }
            val terjual = unitList.count { it.status == "TERJUAL" }
            val habis = unitList.count { it.status == "HABIS" }
            // Value is priced on potonganTerakhir times hargaPerMeter, not on totalM; units
            // without potonganTerakhir add zero. A zero total shows as an empty cell.
            val nilai = unitList.sumOf { it.potonganTerakhir?.let { a -> it.hargaPerMeter * a } ?: 0.0 }
            listOf<Any>(
                kode,
                bMap[kode]?.nama ?: "-",
                unitList.size.toString(),
                String.format("%.1f", totalM),
                tersedia.toString(), wip.toString(), terjual.toString(), habis.toString(),
                if (nilai > 0) nilai.toLong().toString() else ""
            )
        }
        // Each arranged row, heading rows included, gets the location as its first cell so styles
        // stay index-aligned with rows.
        susunan.rows.forEachIndexed { i, baris ->
            rows.add(listOf<Any>(lk) + baris)
            rowStyles.add(susunan.rowStyles[i])
        }
    }

    // Constant columns are hoisted before grouping on Lokasi, so the Lokasi header must keep its
    // exact name.
    return ListReportData(
        "STOK UNIT PER LOKASI",
        "",
        headers,
        rows,
        rowStyles = rowStyles,
    ).hoistConstantColumns().toGroupedReport(listOf("Lokasi"))
}
