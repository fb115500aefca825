/*
 * Fetches preview HTML for a target entity and final spec from the view model into Compose state.
 */
package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.CustomReportEntity
import snr.keikopos.feature.laporan.custom.CustomReportSpec

suspend fun pratinjauLaporanAkhir(
    viewModel: CustomReportViewModel,
    target: CustomReportEntity,
    akhir: CustomReportSpec,
    html: MutableState<String?>,
) {
    val hasil = viewModel.htmlPratinjau(target, akhir)
    // A null result keeps the earlier HTML.
    if (hasil != null) html.value = hasil
}
