package snr.keikopos.feature.laporan.pajak

/** Satu baris jurnal biaya; [lawan] = akun lawan transaksi. */
data class BarisBiaya(
    val tanggal: String, val noJurnal: String, val kodeAkun: String, val namaAkun: String,
    val keterangan: String, val lawan: String, val jumlah: Double
)
