package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.feature.laporan.custom.KolomSpec
import snr.keikopos.global.CommonSurfaceCard

// The surface card that wraps the custom report screen body.
@Composable
private fun CustomReportSurface(
    state: CustomReportState,
    viewModel: CustomReportViewModel,
    fokusNama: FocusRequester,
    focusManager: FocusManager,
    fokusKeterangan: FocusRequester
) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        // The focus requesters and focus manager pass through unchanged, so the body content
        // controls focus itself.
        customReportScreenContent(
            state,
            viewModel,
            fokusNama,
            focusManager,
            fokusKeterangan
        )
    }
}

/**
 * A newly picked column is added by name, unlike toggling and aggregation changes, which address a
 * column by its key.
 */
private fun onKolomDipilih(viewModel: CustomReportViewModel, nama: String) { viewModel.tambahKolomDipilih(nama) }
/**
 * Toggling identifies the column by its key, so renaming its label does not affect which column
 * flips.
 */
private fun onToggleAktif(viewModel: CustomReportViewModel, k: KolomSpec, checked: Boolean) { viewModel.toggleAktif(k.key) }
// A blank choice clears the column's aggregation.
private fun onUbahAgregasi(viewModel: CustomReportViewModel, k: KolomSpec, nilai: String) { viewModel.ubahAgregasiKolom(k.key, nilai.ifBlank { null }) }
