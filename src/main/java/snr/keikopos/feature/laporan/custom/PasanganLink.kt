package snr.keikopos.feature.laporan.custom

/** Pasangan kolom penghubung: [kolomDari] → [kolomKe]. */
data class PasanganLink(val kolomDari: String, val kolomKe: String)
