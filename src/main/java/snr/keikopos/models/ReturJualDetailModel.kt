package snr.keikopos.models

/** A line of a sales return note (t_retur_jual_detail). */
data class ReturJualDetailModel(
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
    val isDeleted: Boolean = false,
)
