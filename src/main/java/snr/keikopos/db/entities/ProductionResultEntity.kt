package snr.keikopos.db.entities

/** A result line of a production order (t_production_result): what comes into stock. */
data class ProductionResultEntity(
    val noSpk: String,
    val tanggal: String? = null,
    val kodeLokasi: String? = null,
    val kodeProduk: String,
    val varianId: String? = null,
    val qty: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val hargaKesepakatan: Double = 0.0,
    val nilaiSerah: Double = 0.0,
)
