package snr.keikopos.feature.laporan.pajak

/** Pencatatan pembayaran tunai dan non-tunai. */
data class BarisPembayaran(
    val tanggal: String, val noTrx: String, val pihak: String, // nama customer/supplier
    val tunai: Double, val nonTunai: Double, val bank: String, val total: Double, val keterangan: String = ""
)
