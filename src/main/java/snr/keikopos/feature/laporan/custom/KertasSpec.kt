/*
 * Serializable paper setting; any field missing from decoded input takes the LEGAL or PORTRAIT
 * default.
 */
package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

@Serializable
data class KertasSpec(val ukuran: String = "LEGAL", val orientasi: String = "PORTRAIT")
