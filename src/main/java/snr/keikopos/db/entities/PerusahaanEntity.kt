/*
 * The company row PerusahaanDao reads: naPer, alamat and tlp.
 */
package snr.keikopos.db.entities

data class PerusahaanEntity(
    val naPer: String,
    val alamat: String? = null,
    val tlp: String? = null,
)
