package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import snr.keikopos.feature.laporan.custom.FilterKolomSpec
import snr.keikopos.global.CommonSurfaceCard

// This file holds one part of the custom report screen: the surface card that hosts the
// report content, and the small callbacks that react to filter input and keyboard actions.
// Members declared in other parts that this file uses:
// private fun lanjutFokus(focusManager: FocusManager, penerimaFilter: Map<String, FocusRequester>, keyBerikut: String?)
// @Composable private fun CustomReportCardContent(state: CustomReportState, viewModel: CustomReportViewModel)

@Composable
private fun CustomReportCard(state: CustomReportState, viewModel: CustomReportViewModel) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) { CustomReportCardContent(state = state, viewModel = viewModel) }
}

private fun onPeriodeDariChange(viewModel: CustomReportViewModel, it: String) = viewModel.ubahPeriodeDari(it)

private fun onPeriodeSampaiChange(viewModel: CustomReportViewModel, it: String) = viewModel.ubahPeriodeSampai(it)

private fun onFilterDipilih(viewModel: CustomReportViewModel, it: String) = viewModel.tambahFilterDipilih(it)

private fun onFilterKeyboardNext(
    f: FilterKolomSpec,
    state: CustomReportState,
    i: Int,
    focusManager: androidx.compose.ui.focus.FocusManager,
    penerimaFilter: MutableMap<String, androidx.compose.ui.focus.FocusRequester>,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: androidx.compose.foundation.text.KeyboardActionScope,
) {
    // A "between" filter has a second value field registered under this filter's key plus "#2", so
    // Next moves there before leaving the filter. The op check is an exact, case-sensitive string
    // match.
    if (f.op == "between") {
        lanjutFokus(focusManager, penerimaFilter, keyBerikut = f.key + "#2")
    } else {
        // getOrNull yields null for the last filter (i + 1 equals the list size) instead of
        // throwing, and that null is passed on as the target key.
        val keyBerikut = state.filterKolom.getOrNull(i + 1)?.key
        lanjutFokus(focusManager, penerimaFilter, keyBerikut = keyBerikut)
    }
}

private fun onFilterNilaiChange(viewModel: CustomReportViewModel, f: FilterKolomSpec, it: String) =
    viewModel.ubahFilterNilaiKolom(f.key, it)

private fun onFilterNilaiDone(
    state: CustomReportState,
    i: Int,
    focusManager: androidx.compose.ui.focus.FocusManager,
    penerimaFilter: MutableMap<String, androidx.compose.ui.focus.FocusRequester>,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: androidx.compose.foundation.text.KeyboardActionScope,
) {
    // Done skips any "#2" field and targets the next filter in list order, or null after the last
    // one.
    lanjutFokus(focusManager, penerimaFilter, keyBerikut = state.filterKolom.getOrNull(i + 1)?.key)
}

private fun onFilterNilai2Change(viewModel: CustomReportViewModel, f: FilterKolomSpec, it: String) =
    viewModel.ubahFilterNilai2Kolom(f.key, it)

private fun onFilterOpChange(viewModel: CustomReportViewModel, f: FilterKolomSpec, it: String) =
    viewModel.ubahFilterOpKolom(f.key, it)
