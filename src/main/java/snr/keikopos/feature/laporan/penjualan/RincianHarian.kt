package snr.keikopos.feature.laporan.penjualan

/** Rincian penjualan per hari. */
data class RincianHarian(
    val tanggal: String,
    val subTotal: Double,
    val subDiscount: Double,
    val subHpp: Double
)
