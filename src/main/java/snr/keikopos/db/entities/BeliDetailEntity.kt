package snr.keikopos.db.entities

/** A line of a purchase note (t_beli_detail). */
data class BeliDetailEntity(
    val noTrx: String,
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val satuan: String? = null,
    val lokasi: String? = null,
    val qty: Double? = null,
    val hpp: Double? = null,
    val subDiscount: Double? = null,
    val subTotal: Double? = null,
    val biayaPerolehan: Double? = null,
    val isDeleted: Int = 0,
)
