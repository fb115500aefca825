package snr.keikopos.db.entities

/** An item of the master list (t_barang). */
data class BarangEntity(
    val kode: String,
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val supplier: String? = null,
    val tipeProduk: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val lastHpp: Double? = null,
    val disc: Double? = null,
    val bkp: Int? = null,
    val status: Int? = null,
    val isDeleted: Int = 0,
)
