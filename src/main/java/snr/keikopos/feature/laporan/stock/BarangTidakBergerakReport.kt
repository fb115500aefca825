/*
 * Builds a report of stocked items that have not sold for more than a given number of days, or
 * have never sold. The entry function loads all items and each code's last sale date, takes
 * today's date from the system time zone, and passes everything to the builder. The builder can
 * also be called directly with fixed data. It filters, ages, sorts and formats the rows, styles
 * them by age, and totals stock value.
 */
package snr.keikopos.feature.laporan.stock

import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.models.v_BarangModel

/**
 * Age thresholds for row styles. They are independent of minHari.
 */
private const val HARI_WARN = 90
private const val HARI_DANGER = 180

internal fun generateBarangTidakBergerak(minHari: Int, jenis: String, fmt: (Double) -> String): ListReportData {
    // runBlocking blocks the calling thread until each repository read finishes.
    val barang = runBlocking { RepositoryHelper.sumberDataStok.vBarangSemua() }
    val terakhirPerKode = runBlocking { RepositoryHelper.sumberDataLaporan.terakhirJualPerKode() }
    val hariIni = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    return susunBarangTidakBergerak(barang, terakhirPerKode, hariIni, minHari, jenis, fmt)
}

internal fun susunBarangTidakBergerak(
    barang: List<v_BarangModel>,
    terakhirPerKode: Map<String, String>,
    hariIni: LocalDate,
    minHari: Int,
    jenis: String,
    fmt: (Double) -> String
): ListReportData {
    // Umur (hari) sejak tanggal terakhir terjual; -1 bila belum pernah terjual atau tanggal tak terbaca
    fun umurHari(tanggal: String?): Int {
        if (tanggal.isNullOrBlank()) return -1
        val d = try {
            // Only the first ten characters are parsed, so a longer timestamp string is cut to its
            // ISO date part. Any parse failure counts as never sold.
            LocalDate.parse(tanggal.take(10))
        } catch (e: Exception) {
            return -1
        }
        return (hariIni.toEpochDays() - d.toEpochDays()).toInt()
    }

    val header = listOf("Kode", "Nama", "Jenis", "Satuan", "Stok", "HPP", "Nilai Stok", "Terakhir Terjual", "Hari")

    // Keeps non-deleted items with status 1 and nonzero stock, of the given jenis unless jenis is
    // empty. Never-sold items always pass; others pass only when older than minHari. Never-sold
    // items sort first, then the oldest, with ties broken by stock value.
    val items = barang.asSequence()
        .filter { it.isDeleted == 0 && it.status == 1 && (it.stok ?: 0.0) != 0.0 }
        .filter { jenis.isEmpty() || it.jenis == jenis }
        .map { it to umurHari(terakhirPerKode[it.kode]) }
        .filter { (_, umur) -> umur < 0 || umur > minHari }
        .sortedWith(compareByDescending<Pair<v_BarangModel, Int>> { if (it.second < 0) Int.MAX_VALUE else it.second }
            .thenByDescending { (b, _) -> (b.stok ?: 0.0) * (b.hpp ?: 0.0) })
        .toList()

    if (items.isEmpty()) return ListReportData(
        title = "BARANG TIDAK BERGERAK", subtitle = "Belum terjual > $minHari hari",
        headers = header, rows = emptyList(),
    )

    val baris = items.map { (b, umur) ->
        listOf(
            b.kode, b.nama ?: "", b.jenis ?: "", b.satuan ?: "",
            fmt(b.stok ?: 0.0), fmt(b.hpp ?: 0.0), fmt((b.stok ?: 0.0) * (b.hpp ?: 0.0)),
            terakhirPerKode[b.kode]?.take(10) ?: "Belum pernah",
            if (umur < 0) "-" else umur.toString()
        )
    }

    // Example with minHari 30: an item aged 45 days is listed unstyled, 120 days gets "warn", 200
    // days or never sold gets "danger".
    val barisStyle = items.map { (_, umur) ->
        when {
            umur < 0 || umur >= HARI_DANGER -> "danger"
            umur >= HARI_WARN -> "warn"
            else -> ""
        }
    }

    val totalNilai = items.sumOf { (b, _) -> (b.stok ?: 0.0) * (b.hpp ?: 0.0) }

    // The footer places the total under the Nilai Stok column.
    return ListReportData(
        title = "BARANG TIDAK BERGERAK",
        subtitle = if (minHari > 0) "Belum terjual lebih dari $minHari hari" else "Semua barang berstok",
        headers = header, rows = baris,
        footers = listOf("", "TOTAL", "", "", "", "", fmt(totalNilai), "", ""),
        rowStyles = barisStyle,
    )
}
