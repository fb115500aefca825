package snr.keikopos.feature.laporan.pajak

/** Jenis SPT. */
enum class JenisSpt { MASA, TAHUNAN }
