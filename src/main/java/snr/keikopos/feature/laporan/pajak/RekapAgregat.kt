package snr.keikopos.feature.laporan.pajak

/** Rekap agregat: label, jumlah baris dan nilai. */
data class RekapAgregat(val label: String, val jumlahBaris: Int, val nilai: Double)
