package snr.keikopos.feature.laporan.penjualan

// Satu baris total per bulan. labaKotor & marginPersen diturunkan di sini.
data class BarisPenjualanBulanan(
    val bulan: Int,
    val jumlahNota: Int,
    val penjualan: Double,
    val diskon: Double,
    val hpp: Double
) {
    val labaKotor: Double get() = penjualan - hpp

    /**
     * Margin is gross profit over sales; 250 on 1000 gives 25.0. No sales yields 0.0 instead of
     * dividing by zero.
     */
    val marginPersen: Double get() = if (penjualan > 0) (labaKotor / penjualan) * 100.0 else 0.0
}
