package snr.keikopos.feature.laporan.custom

/** Konteks laporan: identitas perusahaan dan rentang tanggal (dari/sampai). */
data class KonteksLaporanCustom(
    val namaPerusahaan: String = "",
    val alamatPerusahaan: String = "",
    val teleponPerusahaan: String = "",
    val dari: String? = null,
    val sampai: String? = null
)
