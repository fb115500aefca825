package snr.keikopos.db.entities

/** Goods returned to the rekanan as rejects for a production order (t_production_return), with the claim. */
data class ProductionReturnEntity(
    val noSpk: String,
    val tanggal: String? = null,
    val qty: Double = 0.0,
    val nilaiKlaim: Double = 0.0,
)
