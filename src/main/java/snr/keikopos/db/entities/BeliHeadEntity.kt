package snr.keikopos.db.entities

/** A purchase note (t_beli_head). */
data class BeliHeadEntity(
    val noTrx: String,
    val tanggal: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val noDo: String? = null,
    val metodeBayar: String? = null,
    val jTempo: String? = null,
    val total: Double = 0.0,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val sisa: Double? = null,
    val sisaFaktur: Double? = null,
    val biayaPerolehan: Double? = null,
    val ppnAmount: Double? = null,
    val tipePpn: String? = null,
    val lokasi: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
)
