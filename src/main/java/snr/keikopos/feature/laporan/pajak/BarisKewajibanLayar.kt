package snr.keikopos.feature.laporan.pajak

/** Baris layar Todo Setor Pajak: ringkasan kewajiban plus akun kewajibannya (ada di CoA atau tidak). */
data class BarisKewajibanLayar(
    val ringkas: KewajibanPajak,
    val kodeAkun: String,
    val namaAkun: String,
    val akunAda: Boolean,
)
