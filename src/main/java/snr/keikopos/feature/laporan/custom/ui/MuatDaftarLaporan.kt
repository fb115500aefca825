/*
 * Suspending wrapper that returns the result of the view model's muatDaftar call.
 */
package snr.keikopos.feature.laporan.custom.ui

suspend fun muatDaftarLaporan(viewModel: CustomReportViewModel) =
    viewModel.muatDaftar()
