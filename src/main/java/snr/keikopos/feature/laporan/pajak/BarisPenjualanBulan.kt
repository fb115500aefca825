/*
 * Immutable row of three payment-split totals for one bulan, plus a separate ppn amount.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisPenjualanBulan(
    val bulan: String,
    val nota: Int,
    val tunai: Double,
    val nonTunai: Double,
    val kredit: Double,
    val ppn: Double
) {
    /**
     * Recomputed on every read from the three splits through putaran2, and ppn is not included.
     */
    val nilai: Double get() = putaran2(tunai + nonTunai + kredit)
}
