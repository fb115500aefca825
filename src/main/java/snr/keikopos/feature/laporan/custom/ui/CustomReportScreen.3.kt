package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import snr.keikopos.feature.laporan.custom.DAFTAR_DATASET
import snr.keikopos.feature.laporan.custom.datasetKatalog
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput

/**
 * Form custom report — langkah 1 (dataset + identitas): dataset sumber,
 * panel sumber, nama, keterangan dan switch publik.
 */
@Composable
private fun CustomReportForm(
    state: CustomReportState,
    viewModel: CustomReportViewModel,
    fokusNama: FocusRequester,
    focusManager: FocusManager,
    fokusKeterangan: FocusRequester
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        JudulLangkah("Langkah 1 \u2014 Dataset & Identitas")
        // An id that datasetKatalog cannot resolve, including on first open, shows an empty
        // selection instead of failing.
        val judulDataset = datasetKatalog(state.datasetId)?.judul.orEmpty()
        // Options and values are both mapped from DAFTAR_DATASET in the same order, so each title
        // sits at the same position as its id. Reordering or filtering only one of the two lists
        // would pair titles with the wrong ids.
        CustomExposedDropdown(
            value = judulDataset,
            label = "Dataset Sumber",
            options = DAFTAR_DATASET.map { it.judul },
            onValueChange = { onDatasetChange(viewModel, it) },
            modifier = Modifier.fillMaxWidth(),
            optionValues = DAFTAR_DATASET.map { it.id },
            tooltipText = "Sumber data laporan \u2014 mengganti dataset mereset pilihan kolom"
        )
        // The dataset description appears only when the current id resolves, so an unknown id
        // leaves no empty text row.
        datasetKatalog(state.datasetId)?.let {
            Text(
                it.keterangan,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        SumberPanel(
            state = state,
            onSumberChange = { onSumberChange(viewModel, it) },
            onToggleKolom = { kode -> onKolomChange(viewModel, kode) },
            onToggleSumberFilter = { ks, op, nilai -> onSumberFilterChange(viewModel, ks, op, nilai) }
        )
        // The IME Next action on the name field hands focus to the description field through
        // fokusKeterangan rather than relying on default focus order.
        CustomInput(
            value = state.nama,
            onValueChange = { onNamaChange(viewModel, it) },
            label = "Nama Laporan",
            modifier = Modifier.fillMaxWidth(),
            focusRequester = fokusNama,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { onNamaImeNext(fokusKeterangan) })
        )
        // The description field takes at least three lines, and its Next action goes through
        // focusManager.
        CustomInput(
            value = state.keterangan,
            onValueChange = { onKeteranganChange(viewModel, it) },
            label = "Keterangan (opsional)",
            modifier = Modifier.fillMaxWidth(),
            focusRequester = fokusKeterangan,
            minLines = 3,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { onKeteranganImeNext(focusManager) })
        )
        CommonCompactSwitch(
            checked = state.publik,
            onCheckedChange = { onPublikChange(viewModel, it) },
            label = "Publik \u2014 boleh dipakai semua user di device ini",
            modifier = Modifier.fillMaxWidth(),
            supportingText = "Centang supaya template ini bisa dipakai semua user di device ini"
        )
    }
}

@Composable
private fun JudulLangkah(teks: String) {
    Text(teks, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
}
