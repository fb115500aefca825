package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/**
 * Satu filter over satu kolom.
 */
@Serializable
data class FilterKolomSpec(
    val key: String = "",
    val op: String = "=",
    val label: String? = null,
    val nilai: String? = null,
    val nilai2: String? = null,
    val abaikanKosong: Boolean = true,
)
