package snr.keikopos.models

/** A sales return note (t_retur_jual_head). */
data class ReturJualHeadModel(
    val noTrx: String,
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val metodeBayar: String? = null,
    val nominal: Double? = null,
    val dpp: Double? = null,
    val ppnAmount: Double? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false,
)
