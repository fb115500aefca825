package snr.keikopos.feature.laporan.generator

/**
 * Data per grup laporan.
 *
 * @param headColumns daftar label kolom kepala
 * @param headData    nilai baris kepala sesuai urutan headColumns
 * @param detailHeaders judul kolom tabel detail
 * @param detailRows  baris data detail
 * @param detailRowStyles marka gaya per baris (opsional)
 * @param subtotalRow sel-sel baris subtotal (opsional)
 * @param detailColumnWidths lebar kolom detail, opsional
 */
data class ReportGroup(
    val headColumns: List<String> = emptyList(),
    val headData: List<String> = emptyList(),
    val detailHeaders: List<String> = emptyList(),
    val detailRows: List<List<String>> = emptyList(),
    val detailRowStyles: List<String> = emptyList(),
    val subtotalRow: List<String> = emptyList(),
    val detailColumnWidths: List<String>? = null
)
