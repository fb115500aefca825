package snr.keikopos.models

/** A stock transfer note between locations (t_transfer_stock_head). */
data class TransferStockHeadModel(
    val noTrx: String,
    val tanggal: String? = null,
    val lokasiAsal: String? = null,
    val lokasiTujuan: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
)
