package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/**
 * Spesifikasi periode: [key] beserta batas [dari]/[sampai] yang opsional.
 */
@Serializable
data class PeriodeSpec(
    val key: String = "",
    val dari: String? = null,
    val sampai: String? = null,
)
