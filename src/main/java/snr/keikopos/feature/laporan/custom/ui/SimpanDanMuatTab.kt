package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.runtime.MutableState

// Simpan spec; bila sukses, muat ulang daftar lalu pindah ke tab "saya".
internal suspend fun simpanDanMuatTab(
    viewModel: CustomReportViewModel,
    tab: MutableState<String>,
) {
    // On failure the list and the tab stay unchanged, so the user stays on the edited spec.
    if (viewModel.simpan()) {
        viewModel.muatDaftar()
        tab.value = "saya"
    }
}
