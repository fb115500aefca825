package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase

/** The shop's key/value settings (t_setting_toko). */
class SettingTokoDao(private val db: KeikoDatabase) {
    /**
     * A NULL value becomes an empty string; if a key repeats, its last row wins.
     */
    suspend fun semua(): Map<String, String> =
        db.query("SELECT kunci, nilai FROM t_setting_toko") { it.getString(1) to (it.getString(2) ?: "") }.toMap()
}
