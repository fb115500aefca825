package snr.keikopos.feature.laporan.penjualan

/** Nota per hari. */
data class NotaHarian(
    val tanggal: String
)
