package snr.keikopos.db.entities

/** A payment of an expedition (shipping) debt (t_hutang_expedisi): [jumlah] bruto, [pph23] withheld. */
data class HutangExpedisiEntity(
    val noTrx: String,
    val tanggal: String? = null,
    val namaExpedisi: String? = null,
    val noNota: String? = null,
    val npwp: String? = null,
    val jumlah: Double = 0.0,
    val pph23: Double = 0.0,
    val isDeleted: Int = 0,
)
