package snr.keikopos.db.entities

/** A payment to the rekanan for a production order (t_production_payment), with the PPh 23 withheld. */
data class ProductionPaymentEntity(
    val noSpk: String,
    val tanggal: String? = null,
    val jumlah: Double = 0.0,
    val pph23: Double = 0.0,
)
