package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import snr.keikopos.feature.laporan.custom.DatasetDef
import snr.keikopos.feature.laporan.custom.SortSpec
import snr.keikopos.global.CommonSurfaceCard

@Composable
private fun customReportScreenLambda14(
    state: CustomReportState,
    viewModel: CustomReportViewModel,
    penerimaFilter: Map<Long, String>,
    focusManager: FocusManager,
) {
    // The schema is re-derived from the passed state on every recomposition, so the card follows
    // the current state.
    val katalog: DatasetDef = skemaState(state)

    // The card content is built from the dataset schema of the current state.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        customReportScreenLambda14Content(katalog, viewModel, state, penerimaFilter, focusManager)
    }
}

/**
 * Forwards the callback value to the view model unchanged.
 */
private fun customReportScreenOnToggleGrupKolom(viewModel: CustomReportViewModel, it: String) {
    viewModel.toggleGrupKolom(it)
}

private fun customReportScreenOnTambahSortDipilih(viewModel: CustomReportViewModel, it: String) {
    viewModel.tambahSortDipilih(it)
}

/**
 * Only the SortSpec's key is forwarded with the callback value, not the whole SortSpec.
 */
private fun customReportScreenOnUbahArahSortKolom(viewModel: CustomReportViewModel, s: SortSpec, it: String) {
    viewModel.ubahArahSortKolom(s.key, it)
}
