/*
 * Reads cashier records for grid reports from the local database, each method selecting one
 * table's rows between the period bounds that batasDari and batasSampai build from the given
 * dates.
 */
package snr.keikopos.shared.laporan

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.db.entities.DiskonOverrideEntity
import snr.keikopos.models.JualVoidModel
import snr.keikopos.models.RSalesDailyUser

/** Catatan kasir untuk laporan grid: void log, diskon override dan rekap kasir harian, per periode. */
class SumberDataKasir {
    /**
     * A getter, so every query asks KeikoDatabase.getInstance() afresh instead of holding a
     * reference.
     */
    private val db get() = KeikoDatabase.getInstance()

    /**
     * BETWEEN includes both bounds; the newest void comes first.
     */
    suspend fun voidLog(dari: String, sampai: String): List<JualVoidModel> =
        db.daftar<JualVoidModel>("SELECT * FROM t_jual_void WHERE void_at BETWEEN ? AND ? ORDER BY void_at DESC", batasDari(dari), batasSampai(sampai))

    /**
     * Filtered and sorted on created_at, newest first.
     */
    suspend fun diskonOverride(dari: String, sampai: String): List<DiskonOverrideEntity> =
        db.daftar<DiskonOverrideEntity>("SELECT * FROM t_diskon_override WHERE created_at BETWEEN ? AND ? ORDER BY created_at DESC", batasDari(dari), batasSampai(sampai))

    /**
     * Oldest day first, and cashiers in user_id order within a day.
     */
    suspend fun rekapKasir(dari: String, sampai: String): List<RSalesDailyUser> =
        db.daftar<RSalesDailyUser>("SELECT * FROM t_sales_daily_user WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal, user_id", batasDari(dari), batasSampai(sampai))
}
