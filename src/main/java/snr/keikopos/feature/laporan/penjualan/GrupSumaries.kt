package snr.keikopos.feature.laporan.penjualan

data class GrupSumaries(
    val jenisKode: String,
    val jenisNama: String,
    val items: List<ItemSumaries>,
) {
    /**
     * Every total is recomputed from items on each read. An empty items list gives 0 for all sums
     * and for marginPersen.
     */
    val qty: Double get() = items.sumOf { it.qty }
    val subTotal: Double get() = items.sumOf { it.subTotal }
    val disc: Double get() = items.sumOf { it.disc }
    val hpp: Double get() = items.sumOf { it.hpp }
    /** Jumlah margin grup = jumlah (SubTotal − Disc − HPP) item. */
    val margin: Double get() = items.sumOf { it.margin }
    /** MARGIN% grup = jumlah margin ÷ jumlah Sub Total × 100. */
    val marginPersen: Double get() = if (subTotal > 0) margin / subTotal * 100.0 else 0.0
}
