/*
 * Forwards the report entity to the view model's hapusTemplate, suspending until it returns.
 */
package snr.keikopos.feature.laporan.custom.ui

import snr.keikopos.db.entities.CustomReportEntity

suspend fun hapusTemplateLaporan(viewModel: CustomReportViewModel, entity: CustomReportEntity) =
    viewModel.hapusTemplate(entity)
