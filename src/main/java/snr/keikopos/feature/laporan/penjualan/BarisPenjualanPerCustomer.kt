package snr.keikopos.feature.laporan.penjualan

// Satu baris penjualan per item.
data class BarisPenjualanPerCustomer(
    val noTrx: String,
    val tanggal: String,
    val idx: Int,
    val kode: String,
    val nama: String,
    val satuan: String,
    val lokasi: String,
    val hpp: Double,
    val harga: Double,
    val discount: Double,
    val qty: Double,
    val subHpp: Double,
    val subTotal: Double,
    val subDiscount: Double,
    val user: String,
    val namaCustomer: String
)
