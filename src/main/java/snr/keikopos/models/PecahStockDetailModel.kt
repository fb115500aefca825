package snr.keikopos.models

/** A line of a stock split note (t_pecah_stock_detail); [jenis] SUMBER (split stock) or HASIL (result). */
data class PecahStockDetailModel(
    val noTrx: String? = null,
    val idx: Int? = null,
    val tanggal: String? = null,
    val jenis: String = "",
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val satuan: String? = null,
    val lokasi: String? = null,
    val qty: Double? = null,
    val hpp: Double? = null,
    val subTotal: Double? = null,
    val isDeleted: Int = 0,
)
