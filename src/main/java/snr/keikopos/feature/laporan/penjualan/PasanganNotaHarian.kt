/*
 * Holds daily receipt entries together with daily sales detail rows.
 */
package snr.keikopos.feature.laporan.penjualan

data class PasanganNotaHarian(
    val heads: List<NotaHarian>,
    val details: List<RincianHarian>
)
