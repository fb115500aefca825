package snr.keikopos.feature.laporan.pajak

/**
 * NIHIL means nothing was due; the other values track how much of a due amount was paid.
 */
enum class StatusSetor { NIHIL, BELUM, SEBAGIAN, LUNAS }
