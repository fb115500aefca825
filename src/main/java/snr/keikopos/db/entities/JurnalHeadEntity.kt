/*
 * A journal entry header; its detail lines point to its id through headId.
 */
package snr.keikopos.db.entities

data class JurnalHeadEntity(
    val id: Long,
    val noTrx: String,
    val tanggal: String,
    val jenisTrx: String = "",
    val keterangan: String = "",
    val nominal: Double = 0.0,
    val isDeleted: Int = 0,
)
