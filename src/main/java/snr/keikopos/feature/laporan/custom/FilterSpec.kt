package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/** Filter jendela waktu + bebas. */
@Serializable
data class FilterSpec(val periode: PeriodeSpec? = null, val kolom: List<FilterKolomSpec> = emptyList())
