package snr.keikopos.feature.laporan.pajak

/** Opsi lampiran yang bisa dipilih pengguna sebelum membuat laporan pajak. */
data class OpsiLampiran(
    val biayaOperasional: Boolean = true,
    val biayaProduksi: Boolean = true,
    val labaRugi: Boolean = true,
    val neraca: Boolean = true,
    val penerimaanPiutang: Boolean = false,
    val pembayaranHutang: Boolean = false,
    val saldoPiutang: Boolean = false,
    val saldoHutang: Boolean = false,
    val hutangExpedisi: Boolean = true,
)
