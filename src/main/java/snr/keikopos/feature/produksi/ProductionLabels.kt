package snr.keikopos.feature.produksi

/** The wording the production reports print: the production menu's name and the work order's. */
data class ProductionLabels(
    val menuProduksi: String = "Produksi",
    val spk: String = "SPK",
)
