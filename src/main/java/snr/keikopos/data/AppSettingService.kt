/*
 * Reads and writes this device's settings, blocking the calling thread until the database's
 * suspend calls finish.
 */
package snr.keikopos.data

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase

/** Key/value settings of this device, kept in t_app_setting. */
class AppSettingService {
    /**
     * Looked up on every call, so if the database path setting changes, later calls reach the new
     * file.
     */
    private val db get() = KeikoDatabase.getInstance()

    fun getItem(key: String): String? = runBlocking {
        // Returns null when the key has no row; otherwise the first column of the first row.
        db.query("SELECT nilai FROM t_app_setting WHERE kunci = ?", key) { it.getString(1) }.firstOrNull()
    }

    fun setItem(key: String, value: String) {
        runBlocking { db.execute("INSERT OR REPLACE INTO t_app_setting (kunci, nilai) VALUES (?, ?)", key, value) }
    }
}
