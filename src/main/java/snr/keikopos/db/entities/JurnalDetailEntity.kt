/*
 * One journal line, at position idx under the head whose id is headId.
 */
package snr.keikopos.db.entities

data class JurnalDetailEntity(
    val headId: Long,
    val idx: Int,
    val kodeAkun: String,
    val namaAkun: String = "",
    val keterangan: String = "",
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val isDeleted: Int = 0,
)
