/*
 * A customer row as daftar maps it. It holds contact fields, tipeHarga, and balance, payment,
 * limit and point figures. Only kode is required; nama defaults to empty.
 */
package snr.keikopos.db.entities

data class CustomerEntity(
    val kode: String,
    val nama: String = "",
    val alamat: String? = null,
    val region: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val npwp: String? = null,
    val tipeHarga: String? = null,
    val saldoAwal: Double? = null,
    val saldo: Double? = null,
    val kurangBayar: Double? = null,
    val bayar: Double? = null,
    val limitPiutang: Double? = null,
    val point: Double? = null,
    val nonPoint: Int? = null,
    val isDeleted: Int = 0,
)
