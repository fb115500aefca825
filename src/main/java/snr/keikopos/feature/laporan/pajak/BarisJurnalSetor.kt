package snr.keikopos.feature.laporan.pajak

/** Satu baris jurnal setor pajak. */
data class BarisJurnalSetor(
    val akun: String,
    val namaAkun: String,
    val debet: Double,
    val kredit: Double,
    val keterangan: String,
)
