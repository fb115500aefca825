package snr.keikopos.db.entities

/** A sales order (t_jual_order_head); status "OPEN" until it is invoiced as [noTrx]. */
data class JualOrderHeadEntity(
    val noOrder: String,
    val tanggal: String? = null,
    val tglKirim: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val salesman: String? = null,
    val status: String = "OPEN",
    val noTrx: String? = null,
    val total: Double = 0.0,
    val lokasi: String? = null,
    val catatan: String? = null,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
)
