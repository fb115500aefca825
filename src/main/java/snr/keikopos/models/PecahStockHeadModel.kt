package snr.keikopos.models

/** A stock split note (t_pecah_stock_head). */
data class PecahStockHeadModel(
    val noTrx: String,
    val tanggal: String? = null,
    val lokasi: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
)
