package snr.keikopos.db.entities

/** A line of a sales note (t_jual_detail). */
data class JualDetailEntity(
    val noTrx: String,
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val lokasi: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val discount: Double? = null,
    val subDiscount: Double? = null,
    val subTotal: Double? = null,
    val subHpp: Double? = null,
    val pointEnabled: Int? = null,
    val isDeleted: Int = 0,
    val unitId: String? = null,
    val varianId: String? = null,
)
