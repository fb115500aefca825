package snr.keikopos.db.entities

/** Satu template laporan custom (t_custom_report); [specJson] = CustomReportSpec dalam JSON. */
data class CustomReportEntity(
    val id: String,
    val nama: String,
    val datasetId: String,
    val specJson: String,
    val keterangan: String? = null,
    val publik: Int = 0,
    val userId: String = "",
    val created: String = "",
    val modified: String = "",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
)
