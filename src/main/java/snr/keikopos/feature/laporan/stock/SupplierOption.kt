package snr.keikopos.feature.laporan.stock

/** Satu supplier: kode + nama. */
data class SupplierOption(
    val kode: String,
    val nama: String,
)
