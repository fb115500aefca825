package snr.keikopos.feature.laporan.custom

/** Satu galat validasi spesifikasi: [kode] galat, [pesan] untuk pengguna. */
data class GalatSpec(val kode: String, val pesan: String) {
    /**
     * Same "kode: pesan" shape as the GalatEkspresi exception message.
     */
    override fun toString(): String = "$kode: $pesan"
}
