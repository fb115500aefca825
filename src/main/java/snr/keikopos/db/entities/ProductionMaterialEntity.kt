package snr.keikopos.db.entities

/** A material line of a production order (t_production_material): what goes out of stock. */
data class ProductionMaterialEntity(
    val noSpk: String,
    val tanggal: String? = null,
    val kodeLokasi: String? = null,
    val kodeBahan: String,
    val varianId: String? = null,
    val unitId: String? = null,
    val satuan: String? = null,
    val qty: Double = 0.0,
    val qtyDikirim: Double = 0.0,
)
