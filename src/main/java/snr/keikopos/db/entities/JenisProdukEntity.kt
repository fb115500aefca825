/*
 * A product type row with kode, nama and soft-delete flag.
 */
package snr.keikopos.db.entities

data class JenisProdukEntity(
    val kode: String,
    val nama: String,
    val isDeleted: Int = 0,
)
