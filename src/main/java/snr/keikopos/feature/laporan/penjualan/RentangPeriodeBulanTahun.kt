package snr.keikopos.feature.laporan.penjualan

/** Rentang bulan penuh dari tanggal "dari". */
internal fun rentangBulanPenuh(dari: String): Pair<String, String> {
    // Only "yyyy-MM-dd" is read, e.g. "2024-02-15 10:00" gives ("2024-02-01", "2024-02-29
    // 23:59:59").
    val parts = dari.trim().take(10).split("-")
    val y  = parts.getOrNull(0)?.toIntOrNull() ?: 0
    val mo = parts.getOrNull(1)?.toIntOrNull() ?: 1
    val bulanAwal  = "%04d-%02d-01".format(y, mo)
    val lastDay    = jumlahHariBulan(y, mo)
    val bulanAkhir = "%04d-%02d-%02d$AKHIR_HARI".format(y, mo, lastDay)
    return bulanAwal to bulanAkhir
}

/** Rentang tahun penuh dari tanggal "dari". */
internal fun rentangTahunPenuh(dari: String): Pair<String, String> {
    // Only the first four characters are taken as the year, with no numeric check.
    val y = dari.trim().take(4).ifBlank { "0000" }
    return "$y-01-01" to "$y-12-31$AKHIR_HARI"
}

/** Jumlah hari bulan [bulan] (1..12) tahun [tahun]. */
internal fun jumlahHariBulan(tahun: Int, bulan: Int): Int = java.time.YearMonth.of(tahun, bulan).lengthOfMonth()

/**
 * Makes the end bound cover the whole last day in string comparisons.
 */
private const val AKHIR_HARI = " 23:59:59"
