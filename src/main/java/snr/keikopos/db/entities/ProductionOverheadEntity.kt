package snr.keikopos.db.entities

/** An overhead cost of a production order (t_production_overhead). */
data class ProductionOverheadEntity(
    val noSpk: String,
    val nama: String,
    val biaya: Double = 0.0,
)
