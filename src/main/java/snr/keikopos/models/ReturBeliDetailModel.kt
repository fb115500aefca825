package snr.keikopos.models

/** A line of a purchase return note (t_retur_beli_detail). */
data class ReturBeliDetailModel(
    val noTrx: String? = null,
    val idx: Int? = null,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val satuan: String? = null,
    val lokasi: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val subHarga: Double? = null,
    val hpp: Double? = null,
    val isDeleted: Boolean = false,
)
