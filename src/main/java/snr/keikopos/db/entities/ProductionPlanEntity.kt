package snr.keikopos.db.entities

/** A planned product of a production order (t_production_plan). */
data class ProductionPlanEntity(
    val noSpk: String,
    val kodeProduk: String,
    val varianId: String? = null,
    val qtyRencana: Double = 0.0,
)
