package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Satu catatan pembatalan (t_jual_void): VOID nota, REMOVE barang dari keranjang, atau ABANDON transaksi. */
data class JualVoidModel(
    val id: String = "",
    val noTrx: String = "",
    val voidType: String = "",
    val voidReason: String = "",
    val voidAt: String = "",
    val userIdJual: String? = null,
    val userIdVoid: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val tanggalJual: String? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val total: Double = 0.0,
    val totalItem: Double = 0.0,
    /** JSON daftar [AbandonedItem] isi keranjang saat dibatalkan. */
    val cartSnapshot: String? = null,
)

/** Satu barang dalam snapshot keranjang [JualVoidModel.cartSnapshot]. */
@Serializable
data class AbandonedItem(
    val kode: String,
    val nama: String,
    val harga: Double,
    val qty: Double,
    val subtotal: Double,
)
