package snr.keikopos.models

/** A line of a stock transfer note (t_transfer_stock_detail). */
data class TransferStockDetailModel(
    val noTrx: String? = null,
    val idx: Int? = null,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val satuan: String? = null,
    val lokasiAsal: String? = null,
    val lokasiTujuan: String? = null,
    val qty: Double? = null,
    val hpp: Double? = null,
    val isDeleted: Int = 0,
)
