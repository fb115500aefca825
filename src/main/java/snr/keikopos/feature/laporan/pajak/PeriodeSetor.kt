/*
 * Holds one monthly tax period as month and year, formats it as a zero-padded year-month key, a
 * display label and first/last date strings, steps to neighbouring months, and parses it back from
 * a key or from the start of a date string.
 */
package snr.keikopos.feature.laporan.pajak

/** Periode laporan pajak bulanan, dipresentasikan sebagai tahun + bulan. */
data class PeriodeSetor(
    val bulan: Int,
    val tahun: Int,
) {
    /** Kunci periode, contoh: 2026-05. */
    val kunci: String get() = "$tahun-${bulan.toString().padStart(2, '0')}"

    /** Label tampilan: nama bulan diikuti tahun. */
    val label: String get() = "${namaBulan(bulan)} $tahun"

    val awalBulan: String get() = "$kunci-01"

    val akhirBulan: String get() = "$kunci-${jumlahHari(bulan, tahun).toString().padStart(2, '0')}"

    /**
     * December steps forward to January of the next year. In sebelumnya, January steps back to
     * December of the previous year.
     */
    fun berikutnya(): PeriodeSetor =
        if (bulan >= 12) PeriodeSetor(1, tahun + 1) else PeriodeSetor(bulan + 1, tahun)

    fun sebelumnya(): PeriodeSetor =
        if (bulan <= 1) PeriodeSetor(12, tahun - 1) else PeriodeSetor(bulan - 1, tahun)

    companion object {
        // Accepts only two dash-separated numeric parts with a month of 1..12. The year is not
        // range-checked.
        fun dariKunci(kunci: String): PeriodeSetor? {
            val bagian = kunci.trim().split("-")
            if (bagian.size != 2) return null
            val tahun = bagian[0].toIntOrNull() ?: return null
            val bulan = bagian[1].toIntOrNull() ?: return null
            if (bulan !in 1..12) return null
            return PeriodeSetor(bulan, tahun)
        }

        // Only the first seven characters are parsed, so a full date or timestamp yields its
        // month.
        fun dariTanggal(tanggal: String): PeriodeSetor? {
            val teks = tanggal.trim()
            if (teks.length < 7) return null
            return dariKunci(teks.take(7))
        }
    }
}
