package snr.keikopos.models

/** An item with its stock and values, as the item view v_barang gives it. */
data class v_BarangModel(
    val kode: String,
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val lokasi: String? = null,
    val supplier: String? = null,
    val tipeProduk: String? = null,
    val hpp: Double? = null,
    val lastHpp: Double? = null,
    val harga: Double? = null,
    val disc: Double? = null,
    val stok: Double? = null,
    val status: Int? = null,
    val stocked: Int? = null,
    val isDeleted: Int = 0,
)
