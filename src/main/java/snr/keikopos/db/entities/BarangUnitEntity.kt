package snr.keikopos.db.entities

/** One physical unit of an item, e.g. a roll of cloth (t_barang_unit); status TERSEDIA/PARTIAL/WIP/TERJUAL/HABIS. */
data class BarangUnitEntity(
    val id: String,
    val kodeBarang: String,
    val nama: String? = null,
    val barcode: String? = null,
    val lokasi: String? = null,
    val status: String = "TERSEDIA",
    val kodeProduksi: String? = null,
    val suratJalan: String? = null,
    val noDo: String? = null,
    val supplierKode: String? = null,
    val namaSupplier: String? = null,
    val rekananWip: String? = null,
    val noTrxBeli: String? = null,
    val created: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val harga: Double? = null,
    val meterCloth: Double? = null,
    val panjangAwal: Double = 0.0,
    val panjangPotong: Double = 0.0,
    val potonganTerakhir: Double? = null,
    val hargaPerMeter: Double = 0.0,
    val isDeleted: Int = 0,
)
