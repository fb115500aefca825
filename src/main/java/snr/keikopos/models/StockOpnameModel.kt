package snr.keikopos.models

/** One item line of a stock count (t_stock_opname): book quantity, counted quantity and the difference. */
data class StockOpnameModel(
    val noTrx: String,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val lokasi: String? = null,
    val sebelum: Double? = null,
    val sekarang: Double? = null,
    val selisih: Double? = null,
    val hpp: Double? = null,
    val subTotal: Double? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false,
)
