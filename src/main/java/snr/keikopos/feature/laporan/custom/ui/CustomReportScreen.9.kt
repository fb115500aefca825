package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import snr.keikopos.db.entities.CustomReportEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomToastSnackbar

@Composable
private fun CustomReportContent(
    state: CustomReportState,
    viewModel: CustomReportViewModel
) {
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        CustomReportBody(state, viewModel)
    }
}

private fun onTabChange(tabState: MutableState<String>, it: String) {
    tabState.value = it
}
private fun onTemplateSelected(
    viewModel: CustomReportViewModel,
    tabState: MutableState<String>,
    entity: CustomReportEntity
) {
    // Loads the entity before switching tabs to "desain"; the tab key is a plain string and must
    // match exactly.
    viewModel.muatTemplate(entity)
    // Navigasi ke tab Desain
    tabState.value = "desain"
}

@Composable
private fun CustomSnackbar(viewModel: CustomReportViewModel, data: SnackbarData) {
    // Level is read from viewModel.pesanLevel, not carried in the snackbar data.
    CustomToastSnackbar(data, viewModel.pesanLevel)
}
