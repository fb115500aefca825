/*
 * Holds one supplier record: a required code, optional contact, tax-number and balance fields, and
 * a numeric deleted flag that defaults to 0.
 */
package snr.keikopos.db.entities

data class SupplierEntity(
    val kode: String,
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val npwp: String? = null,
    val cp: String? = null,
    val saldoAwal: Double? = null,
    val saldo: Double? = null,
    val kurangBayar: Double? = null,
    val bayar: Double? = null,
    val isDeleted: Int = 0,
)
