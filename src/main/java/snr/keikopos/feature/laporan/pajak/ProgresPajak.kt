package snr.keikopos.feature.laporan.pajak

/** Progres pembuatan laporan pajak. */
data class ProgresPajak(val namaSheet: String, val tahap: Int, val total: Int)
