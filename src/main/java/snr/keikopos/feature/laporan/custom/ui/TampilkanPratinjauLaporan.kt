/*
 * Fetches preview HTML for a saved entity from the view model and stores it in Compose state only
 * when non-null.
 */
package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.CustomReportEntity

suspend fun tampilkanPratinjauLaporan(
    viewModel: CustomReportViewModel,
    entity: CustomReportEntity,
    html: MutableState<String?>,
) {
    val hasil = viewModel.htmlPratinjau(entity)
    if (hasil != null) html.value = hasil
}
