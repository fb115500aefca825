package snr.keikopos.db.entities

/** Perubahan harga/diskon di kasir yang melewati batas (t_diskon_override). */
data class DiskonOverrideEntity(
    val id: Long = 0,
    val createdAt: String = "",
    val noTrx: String = "",
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val userId: String? = null,
    val hargaAsli: Double = 0.0,
    val hargaBaru: Double = 0.0,
    val discAsli: Double = 0.0,
    val discBaru: Double = 0.0,
    val selisih: Double = 0.0,
    val alasan: String = "",
)
