package snr.keikopos.feature.laporan.kartu

/**
 * Per-receipt point summary, holding points earned and points spent side by side.
 */
data class NotaPoint(
    val tanggal: String,
    val noTrx: String,
    val total: Double,
    val nonPoint: Double,
    val get: Double,       // poin diperoleh pada nota ini
    val pay: Double,       // poin dibelanjakan pada nota ini
)
