package snr.keikopos.feature.laporan.penjualan

// Satu baris total per tanggal. labaKotor & marginPersen diturunkan di sini.
data class BarisPenjualanHarian(
    val hariKe: Int,
    val tanggal: String,
    val jumlahNota: Int,
    val penjualan: Double,
    val diskon: Double,
    val hpp: Double
) {
    val labaKotor: Double get() = penjualan - hpp

    /**
     * Zero or negative sales give 0.0, avoiding NaN or Infinity. Example: sales 1000, hpp 750
     * gives margin 25.0 percent.
     */
    val marginPersen: Double get() = if (penjualan > 0) (labaKotor / penjualan) * 100.0 else 0.0
}
