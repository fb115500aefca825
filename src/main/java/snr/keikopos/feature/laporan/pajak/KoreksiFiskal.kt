package snr.keikopos.feature.laporan.pajak

/** Koreksi fiskal (beda komersial vs fiskal). */
data class KoreksiFiskal(
    val uraian: String,
    val nominal: Double,
    val dasar: String = "",
)
