package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/**
 * Spesifikasi kolom turunan.
 * nama      : label kolom
 * ekspresi  : ekspresi kolom
 * tipe      : tipe nilai, default UANG
 * lingkup   : lingkup perhitungan, default BARIS
 */
@Serializable
data class KolomTurunanSpec(
    val nama: String = "",
    val ekspresi: String = "",
    val tipe: String = "UANG",
    val lingkup: String = "BARIS"
)
