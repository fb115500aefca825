package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.laporan.custom.punyaKolomPeriode
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown

// The last step of the custom report form: the paper settings, the summary lines,
// and the warning and error boxes.
@Composable
private fun CustomReportContent(
    state: CustomReportState,
    viewModel: CustomReportViewModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        JudulLangkah("Langkah 5 — Kertas & Ringkasan")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.Top,
        ) {
            // The option strings are stored in the state exactly as written, and the labels are
            // the same text, so any new size must be added to both lists together.
            CustomExposedDropdown(
                value = state.kertas.ukuran,
                label = "Ukuran Kertas",
                options = listOf("LEGAL", "A4"),
                onValueChange = { setUkuranKertas(viewModel, it) },
                modifier = Modifier.weight(1f),
                tooltipText = "Ukuran kertas cetak laporan",
                optionValues = listOf("LEGAL", "A4"),
            )
            // The orientation is kept as the raw string "PORTRAIT" or "LANDSCAPE". The summary
            // line below prints it unchanged.
            CustomExposedDropdown(
                value = state.kertas.orientasi,
                label = "Orientasi",
                options = listOf("PORTRAIT", "LANDSCAPE"),
                onValueChange = { setOrientasi(viewModel, it) },
                modifier = Modifier.weight(1f),
                tooltipText = "Potret (tegak) atau lanskap (melebar)",
                optionValues = listOf("PORTRAIT", "LANDSCAPE"),
            )
        }

        HorizontalDivider()

        Text("Ringkasan", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // This can be null. In that case the dataset line shows "—" and the period line takes its
        // no-date branch.
        val katalog = state.skemaState()
        val aktif = state.kolom.count { it.aktif }
        val (totalLebar, anggaran) = state.lebarDanAnggaran()
        // A blank or whitespace-only name shows "—" rather than an empty cell.
        BarisRingkasan("Nama", state.nama.ifBlank { "—" })
        BarisRingkasan("Dataset", katalog?.judul ?: "—")
        // An example is "3 aktif / 5": the count of active columns out of all configured columns.
        BarisRingkasan("Kolom", "$aktif aktif / ${state.kolom.size}")
        BarisRingkasan("Grup", state.groupBy.size.toString())
        BarisRingkasan("Urutan", state.sort.size.toString())
        BarisRingkasan("Filter", state.filterKolom.size.toString())
        // The period is shown only for a known dataset that has a period column. A missing start
        // or end shows "…" instead of blocking, for example "… s/d 2".
        BarisRingkasan(
            "Periode",
            if (katalog != null && katalog.punyaKolomPeriode()) {
                "${state.periode.dari ?: "…"} s/d ${state.periode.sampai ?: "…"}"
            } else {
                "— (dataset tanpa tanggal)"
            },
        )
        BarisRingkasan("Kertas", "${state.kertas.ukuran} ${state.kertas.orientasi}")
        BarisRingkasan("Publik", if (state.publik) "Ya" else "Tidak")
        // Indikator lebar kolom live — peringatan non-blocking.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "Lebar kolom",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // An example is "820 / 760 px". It turns the error colour only when the total is
            // strictly over the budget, so an equal value stays in the normal colour. Nothing here
            // stops the user from going on.
            Text(
                "$totalLebar / $anggaran px",
                color = if (totalLebar > anggaran) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Galat + peringatan non-blocking.
        if (viewModel.galat.isNotEmpty()) {
            // The error box is drawn only when there are errors. Each item shows its message text.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.errorContainer,
                        MaterialTheme.shapes.medium,
                    )
                    .padding(CommonUiDimens.spacingSm),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Perbaiki dulu:",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
                viewModel.galat.forEach { g ->
                    Text(
                        "• ${g.pesan}",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Warnings are plain strings printed as they are. They sit in a separate tertiary-coloured
        // box, and an empty list draws nothing.
        if (viewModel.peringatan.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.tertiaryContainer,
                        MaterialTheme.shapes.medium,
                    )
                    .padding(CommonUiDimens.spacingSm),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Peringatan (tidak menghalangi):",
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
                viewModel.peringatan.forEach { p ->
                    Text(
                        "• $p",
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
