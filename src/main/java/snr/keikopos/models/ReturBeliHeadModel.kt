package snr.keikopos.models

/** A purchase return note (t_retur_beli_head). */
data class ReturBeliHeadModel(
    val noTrx: String,
    val tanggal: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val metodeBayar: String? = null,
    val nominal: Double? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false,
)
