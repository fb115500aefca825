package snr.keikopos.feature.laporan.penjualan

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.shared.laporan.SumberDataLaporan

/**
 * Laporan Penjualan Bulanan per Tahun — tren performa per bulan dalam satu tahun.
 */

private val NAMA_BULAN = listOf(
    "Januari", "Februari", "Maret", "April", "Mei", "Juni",
    "Juli", "Agustus", "September", "Oktober", "November", "Desember"
)

/**
 * Susun data laporan penjualan bulanan untuk 1 tahun (bulan ke bulan, Jan–Des).
 * Semua bulan 1..12 ditampilkan; bulan kosong bernilai 0.
 * TOTAL = seluruh setahun. Margin % terhadap penjualan.
 */
internal fun susunPenjualanBulanan(
    baris: List<BarisPenjualanBulanan>,
    tahun: Int,
    fmt: (Double) -> String,
): ListReportData {
    // If two rows share a bulan, only the last one is kept here, while the TOTAL below still sums
    // every row.
    val perBulan = baris.associateBy { it.bulan }

    val table = (1..12).map { bln ->
        val b = perBulan[bln]
        listOf(
            NAMA_BULAN[bln - 1],
            (b?.jumlahNota ?: 0).toString(),
            fmt(b?.penjualan ?: 0.0),
            fmt(b?.diskon ?: 0.0),
            fmt(b?.hpp ?: 0.0),
            fmt(b?.labaKotor ?: 0.0),
            fmt(b?.marginPersen ?: 0.0),
        )
    }

    val totPenjualan = baris.sumOf { it.penjualan }
    val totHpp = baris.sumOf { it.hpp }
    // Laba kotor is sales minus HPP only; diskon is reported but not subtracted.
    val totLaba = totPenjualan - totHpp
    // Margin is profit over sales, not over HPP: sales 200, HPP 150 gives 25%; no sales gives 0 to
    // avoid dividing by zero.
    val totMargin = if (totPenjualan > 0) totLaba / totPenjualan * 100 else 0.0

    return ListReportData(
        title = "LAPORAN PENJUALAN BULANAN PER TAHUN",
        subtitle = "Tahun: $tahun (bulan ke bulan, Januari s/d Desember)",
        headers = listOf(
            "Bulan", "Jml Nota", "Penjualan", "Diskon", "HPP", "Laba Kotor", "Margin %",
        ),
        rows = table,
        footers = listOf(
            "TOTAL",
            baris.sumOf { it.jumlahNota }.toString(),
            fmt(totPenjualan),
            fmt(baris.sumOf { it.diskon }),
            fmt(totHpp),
            fmt(totLaba),
            fmt(totMargin),
        ),
    )
}

/**
 * Bangun data laporan dari DB untuk 1 tahun. [dari] (YYYY-MM‑DD) menentukan tahun referensi
 * — rentang dilebarkan ke 1 Januari–31 Desember tahun tersebut (Jan s/d Des).
 */
fun generatePenjualanBulananReport(
    dari: String,
    sampai: String, // diabaikan — selalu 1 tahun penuh
    fmt: (Double) -> String,
): ListReportData {
    val (awal, akhir) = rentangTahunPenuh(dari)
    val tahun = awal.take(4)

    val sumber: SumberDataLaporan = RepositoryHelper.sumberDataLaporan

    // Both queries use the widened full-year range, not the caller's dari/sampai.
    val heads = runBlocking { sumber.jualHeads(awal, akhir) }
    val details = runBlocking { sumber.jualDetailsRentang(awal, akhir) }

    // Jumlah nota per bulan (dari head, agar nota tanpa detail ikut terhitung).
    val notaPerBulan = IntArray(13)
    heads.forEach { h ->
        val bln = (h.tanggal ?: "").trim().take(7).takeLast(2).toIntOrNull()
        if (bln != null && bln in 1..12) notaPerBulan[bln]++
    }

    val baris = (1..12).mapNotNull { bln ->
        val rows = details.filter {
            (it.tanggal ?: "").trim().take(7).takeLast(2).toIntOrNull() == bln
        }
        // A month is dropped only when it has neither detail rows nor heads; susunPenjualanBulanan
        // still prints it as zeros.
        if (rows.isEmpty() && notaPerBulan[bln] == 0) null
        else BarisPenjualanBulanan(
            bulan = bln,
            jumlahNota = notaPerBulan[bln],
            penjualan = rows.sumOf { it.subTotal ?: 0.0 },
            diskon = rows.sumOf { it.subDiscount ?: 0.0 },
            hpp = rows.sumOf { it.subHpp ?: 0.0 },
        )
    }

    // A non-numeric year prints as 0 in the subtitle instead of failing.
    return susunPenjualanBulanan(baris, tahun.toIntOrNull() ?: 0, fmt)
}
