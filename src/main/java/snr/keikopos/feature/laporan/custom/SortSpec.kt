package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/**
 * Satu entry sorting.
 * key = alias.kolom atau id kolom kalkulasi.
 * arah = "ASC" | "DESC".
 */
@Serializable
data class SortSpec(
    val key: String = "",
    val arah: String = "ASC",
)
