package snr.keikopos.feature.laporan.pajak

/** Satu baris rekap omzet per bulan (untuk Rekap bulanan). */
data class OmzetBulan(
    val bulan: Int,
    val jumlahNota: Int,
    val nilai: Double,
    val retur: Double = 0.0,
    val label: String = "",
) {
    /**
     * Net value is gross minus returns; with no returns recorded it equals nilai, and it can go
     * negative if returns exceed sales.
     */
    val neto: Double get() = nilai - retur
}
