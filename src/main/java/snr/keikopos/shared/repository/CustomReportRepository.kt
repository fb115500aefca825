/*
 * Reads custom report templates and skips rows flagged deleted. Only getTemplates limits the
 * result to the current session user's own templates plus public ones.
 */
package snr.keikopos.shared.repository

import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.CustomReportEntity

/** Template laporan custom yang belum dihapus. */
class CustomReportRepository {
    private val db get() = KeikoDatabase.getInstance()

    /** Template milik user ini ditambah yang publik, urut nama. */
    suspend fun getTemplates(): List<CustomReportEntity> =
        db.daftar<CustomReportEntity>(
            "SELECT * FROM t_custom_report WHERE is_deleted = 0 AND (publik = 1 OR user_id = ?) ORDER BY nama",
            SessionManager.getInstance().userId,
        )

    /**
     * The name match ignores ASCII case through COLLATE NOCASE. Unlike getTemplates, it does not
     * filter by owner or publik.
     */
    suspend fun getTemplateByNama(nama: String): CustomReportEntity? =
        db.daftar<CustomReportEntity>("SELECT * FROM t_custom_report WHERE is_deleted = 0 AND nama = ? COLLATE NOCASE", nama).firstOrNull()

    /**
     * Returns null both for an unknown id and for a deleted template.
     */
    suspend fun getTemplate(id: String): CustomReportEntity? =
        db.daftar<CustomReportEntity>("SELECT * FROM t_custom_report WHERE id = ? AND is_deleted = 0", id).firstOrNull()
}
