package snr.keikopos.db.entities

/** A cash-out note (t_kas_keluar). */
data class KasKeluarEntity(
    val noTrx: String,
    val tanggal: String? = null,
    val kodeAkun: String? = null,
    val jumlah: Double? = null,
    val keterangan: String? = null,
    val lokasi: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
)
