/*
 * Stores custom-report templates and reads back the rows changed after a given row version.
 * Deletes are soft: a deleted row stays with is_deleted = 1 and is_synced reset. Because
 * selectAfter returns deleted rows too, readers can see deletions.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.CustomReportEntity

class CustomReportDao(private val db: KeikoDatabase) {
    suspend fun upsert(e: CustomReportEntity) {
        // Binds all fourteen fields in the listed column order. A new column needs its name and
        // its value added at the same position.
        db.execute(
            "INSERT OR REPLACE INTO t_custom_report (id, nama, dataset_id, spec_json, keterangan, publik, user_id, created, " +
                "modified, row_version, is_deleted, is_synced, server_id, sync_error) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            e.id, e.nama, e.datasetId, e.specJson, e.keterangan, e.publik, e.userId, e.created,
            e.modified, e.rowVersion, e.isDeleted, e.isSynced, e.serverId, e.syncError,
        )
    }

    /** Semua baris (termasuk yang terhapus) dengan row_version > [rowVersion]. */
    suspend fun selectAfter(rowVersion: Long): List<CustomReportEntity> =
        db.daftar<CustomReportEntity>("SELECT * FROM t_custom_report WHERE row_version > ? ORDER BY row_version", rowVersion)

    /** Hapus lunak: tandai terhapus dan naikkan row_version; mengembalikan jumlah baris yang berubah. */
    suspend fun hapus(id: String, rowVersion: Long): Int =
        db.execute("UPDATE t_custom_report SET is_deleted = 1, is_synced = 0, row_version = ? WHERE id = ? AND is_deleted = 0", rowVersion, id)
}
