/*
 * Serializable spec holding a single string key for grouping.
 */
package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

@Serializable
data class GrupSpec(val key: String = "")
