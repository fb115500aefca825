package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.PerusahaanEntity

/**
 * When t_perusahaan holds several rows, the lowest rowid wins.
 */
class PerusahaanDao(private val db: KeikoDatabase) {
    /** The company record (the first row of t_perusahaan), or null when none is set up. */
    suspend fun getPerusahaan(): PerusahaanEntity? =
        db.daftar<PerusahaanEntity>("SELECT na_per, alamat, tlp FROM t_perusahaan ORDER BY rowid LIMIT 1").firstOrNull()
}
