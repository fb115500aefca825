package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import snr.keikopos.feature.laporan.custom.DatasetDef
import snr.keikopos.feature.laporan.custom.KolomTipe
import snr.keikopos.feature.laporan.custom.OPSI_FILTER
import snr.keikopos.feature.laporan.custom.punyaKolomPeriode
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput

/**
 * Step 3 of the custom report: an optional date range plus per-column filters. penerimaFilter
 * holds one FocusRequester per input field so the IME Next action can move between filter fields.
 */
@Composable
private fun LangkahPeriodeDanFilter(
	viewModel: CustomReportViewModel,
	katalog: DatasetDef?,
	state: CustomReportState,
	penerimaFilter: MutableMap<String, FocusRequester>,
	focusManager: FocusManager,
) {
	Column(
		Modifier
			.fillMaxWidth()
			.padding(CommonUiDimens.spacingMd),
		verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
	) {
		JudulLangkah("Langkah 3 — Periode & Filter Kolom")

		// --- PERIODE ---
		if (katalog != null && katalog.punyaKolomPeriode()) {
			// The period block appears only when the dataset has a period column. Date columns are
			// filtered here, which is why they are left out of the column filter list below.
			Text("Periode", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
			Row(
				Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
				verticalAlignment = Alignment.Top,
			) {
				CustomDateInput(
					state.periode.dari.orEmpty(),
					{ onDariChange(viewModel, it) },
					"Dari",
					Modifier.weight(1f),

					helperText = "Batas bawah rentang tanggal"
				)
				CustomDateInput(
					state.periode.sampai.orEmpty(),
					{ onSampaiChange(viewModel, it) },
					"Sampai",
					Modifier.weight(1f),

					helperText = "Batas atas rentang tanggal (inklusif)"
				)
			}
			Text(
				"Kosongkan = tanpa batas sisi itu.",
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.labelSmall
			)
			HorizontalDivider()
		}

		// --- FILTER KOLOM ---
		Text("Filter Kolom", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)

		// Dropdown tambah filter: hanya kolom non-TANGGAL yg belum difilter
		val opsiFilter =
			katalog?.kolom?.filter { it.tipe != KolomTipe.TANGGAL && state.filterKolom.none { f -> f.key == it.key } }
				.orEmpty()
		// Labels are shown to the user while keys are passed back on selection. Both lists come
		// from opsiFilter, so their indices line up.
		val opsiLabelFilter = opsiFilter.map { it.label }
		val opsiKeyFilter = opsiFilter.map { it.key }

		// The value is always empty, so the dropdown never shows a selection and can be used again
		// to add another filter. It is disabled when katalog is null or every eligible column
		// already has a filter.
		CustomExposedDropdown(
			value = "",
			onValueChange = { onTambahFilter(viewModel, it) },
			modifier = Modifier.fillMaxWidth(),
			label = "Tambah filter…",
			options = opsiLabelFilter,
			enabled = opsiFilter.isNotEmpty(),
			tooltipText = "Saring baris dengan kondisi pada satu kolom (tanggal lewat Periode di atas)",
			optionValues = opsiKeyFilter,
		)

		if (state.filterKolom.isEmpty()) {
			Text(
				"Belum ada filter — laporan menampilkan semua baris pada periode di atas.",
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.bodySmall
			)
		}

		// There is one row per filter, with a divider before every row except the first.
		state.filterKolom.forEachIndexed { index, f ->
			if (index > 0) HorizontalDivider()
			// If the column is not found in katalog, including when katalog is null, the raw key
			// is shown instead.
			val labelKolom = katalog?.kolom?.firstOrNull { it.key == f.key }?.label ?: f.key
			Row(
				Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
				verticalAlignment = Alignment.Top,
			) {
				Column(Modifier.weight(1f)) {
					Text(
						labelKolom,
						fontWeight = FontWeight.Medium,
						maxLines = 1,
						overflow = TextOverflow.Ellipsis,
						style = MaterialTheme.typography.bodyMedium
					)
					Row(
						Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
						verticalAlignment = Alignment.Top,
					) {
						CustomInput(
							f.nilai.orEmpty(),
							{ onNilai1Change(viewModel, f, it) },
							if (f.op == "between") "Nilai 1" else "Nilai",
							Modifier.weight(1f),

							keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
							keyboardActions = KeyboardActions(onNext = {
								onNilai1Done(f, state, index, focusManager, penerimaFilter, scope = this)
							}),
							focusRequester = penerima(penerimaFilter, f.key),
						)
						// A second value field appears only for the "between" operator.
						if (f.op == "between") {
							// The "#2" suffix keeps this field's FocusRequester separate from the
							// first field's, which is stored under the plain key in
							// penerimaFilter.
							CustomInput(
								f.nilai2.orEmpty(),
								{ onNilai2Change(viewModel, f, it) },
								"Nilai 2",
								Modifier.weight(1f),

								keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
								keyboardActions = KeyboardActions(onNext = {
									onNilai2Done(state, index, focusManager, penerimaFilter, scope = this)
								}),
								focusRequester = penerima(penerimaFilter, f.key + "#2"),
							)
						}
					}
					CustomExposedDropdown(
						value = f.op,
						onValueChange = { onOpChange(viewModel, f, it) },
						modifier = Modifier.fillMaxWidth(),
						label = "Operator",
						options = OPSI_FILTER.toList(),
						tooltipText = "Operator pembanding nilai kolom dengan ketikan",
						optionValues = OPSI_FILTER.toList()
					)
				}
				CustomIconButton(
					icon = Icons.Default.Delete,
					onClick = { viewModel.hapusFilterDipilih(f.key) },
					tint = MaterialTheme.colorScheme.error,
					contentDescription = "Hapus filter $labelKolom",
					tooltip = "Hapus filter kolom ini",
				)
			}
		}
	}
}
