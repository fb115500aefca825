package snr.keikopos.data

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.PerusahaanEntity

/** The signed-in user and this terminal: settings `keikopos.user` / `keikopos.terminal` (default the OS user and "01"). */
class SessionManager private constructor() {
    /**
     * Read again on every access, so a changed property takes effect at once. Empty when neither
     * property is set.
     */
    val userId: String get() = System.getProperty("keikopos.user") ?: System.getProperty("user.name") ?: ""
    val terminalId: String get() = System.getProperty("keikopos.terminal") ?: "01"

    suspend fun getCurrentPerusahaan(): PerusahaanEntity? = KeikoDatabase.getInstance().perusahaanDao().getPerusahaan()

    companion object {
        // Created on first use; Kotlin's lazy is thread-safe by default.
        private val sesi by lazy { SessionManager() }
        fun getInstance(): SessionManager = sesi
    }
}
