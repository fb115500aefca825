package snr.keikopos.feature.laporan.custom

/** Kategori token hasil tokenisasi. */
enum class JenisToken { ANGKA, TEKS, NAMA, SIMBOL }
