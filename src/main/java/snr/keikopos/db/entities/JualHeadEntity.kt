package snr.keikopos.db.entities

/** A sales note (t_jual_head). */
data class JualHeadEntity(
    val noTrx: String,
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val noOrder: String? = null,
    val metodeBayar: String? = null,
    val jTempo: String? = null,
    val total: Double = 0.0,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val charge: Double? = null,
    val bayar: Double? = null,
    val sisa: Double? = null,
    val sisaFaktur: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val pointGet: Double? = null,
    val pointPay: Double? = null,
    val ppnAmount: Double? = null,
    val tipePpn: String? = null,
    val bank: String? = null,
    val lokasi: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
)
