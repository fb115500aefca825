/*
 * Serializable settings for one column: key, label, order, optional aggregation and an active
 * flag.
 */
package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input may leave out any field.
 */
@Serializable
data class KolomSpec(
    val key: String = "",
    val label: String = "",
    val urutan: Int = 0,
    val agregasi: String? = null,
    val aktif: Boolean = true
)
