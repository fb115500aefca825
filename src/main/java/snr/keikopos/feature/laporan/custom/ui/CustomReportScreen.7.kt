package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton

// Group and sort step of the custom report card, plus two callbacks for paper
// size and orientation.
// Declared elsewhere in this screen:
//   JudulLangkah(judul: String)
//   ubahGrup(viewModel: CustomReportViewModel, it: String)
//   ubahUrut(viewModel: CustomReportViewModel, it: String)
//   ubahArah(viewModel: CustomReportViewModel, s: SortSpec, it: String)

@Composable
private fun KartuGrupUrutan(
    state: CustomReportState,
    viewModel: CustomReportViewModel
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            JudulLangkah("Langkah 4 \u2014 Grup & Urutan")

            Text(
                text = "Grup (subjudul per nilai)",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            // Only active columns that are not grouped yet can be added as a group.
            val opsiGrup = state.kolom.filter { kolom ->
                kolom.aktif && state.groupBy.none { g -> g.key == kolom.key }
            }
            // Labels and keys come from the same filtered list in the same order, so the n-th
            // label shown always pairs with the n-th column key. The picker is disabled when every
            // active column is already grouped or none is active.
            CustomExposedDropdown(
                value = "",
                label = "Tambah grup\u2026",
                options = opsiGrup.map { it.label },
                onValueChange = { ubahGrup(viewModel, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = opsiGrup.isNotEmpty(),
                tooltipText = "Kolom aktif yang dijadikan kepala grup \u2014 tabel jadi bertingkat",
                optionValues = opsiGrup.map { it.key }
            )
            if (state.groupBy.isEmpty()) {
                Text(
                    text = "Tanpa grup \u2014 laporan berbentuk tabel datar.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Rows follow the groupBy list itself, not the active filter, so a group whose column
            // has since been deactivated still shows here and can still be removed. If the column
            // is gone from state.kolom, its raw key is shown instead of a label.
            state.groupBy.forEach { g ->
                val label = state.kolom.firstOrNull { it.key == g.key }?.label ?: g.key
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label takes the leftover width and ellipsizes to one line, keeping the
                    // delete button visible for long column names.
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    CustomIconButton(
                        icon = Icons.Default.Delete,
                        onClick = { viewModel.toggleGrupKolom(g.key) },
                        contentDescription = "Hapus grup $label",
                        tint = MaterialTheme.colorScheme.error,
                        tooltip = "Keluarkan dari grup"
                    )
                }
            }

            HorizontalDivider()

            Text(
                text = "Urutan (prioritas dari atas)",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            // Only active columns that are not sorted yet can be added as a sort key.
            val opsiUrut = state.kolom.filter { kolom ->
                kolom.aktif && state.sort.none { s -> s.key == kolom.key }
            }
            // Built the same way as the group picker; it is disabled once every active column is
            // already a sort key.
            CustomExposedDropdown(
                value = "",
                label = "Tambah urut\u2026",
                options = opsiUrut.map { it.label },
                onValueChange = { ubahUrut(viewModel, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = opsiUrut.isNotEmpty(),
                tooltipText = "Kunci pengurutan baris \u2014 ditambahkan sebagai prioritas terakhir",
                optionValues = opsiUrut.map { it.key }
            )
            if (state.sort.isEmpty()) {
                Text(
                    text = "Tanpa urutan \u2014 memakai urutan bawaan sumber data.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // List order is sort priority: the first entry sorts first and later ones only break
            // ties, shown as 1-based numbers.
            state.sort.forEachIndexed { index, s ->
                val label = state.kolom.firstOrNull { it.key == s.key }?.label ?: s.key
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "${index + 1}. $label",
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Any direction other than DESC, in any letter case, is displayed as
                    // ascending. Display options and stored values are parallel lists, so index 0
                    // is ASC and index 1 is DESC.
                    CustomExposedDropdown(
                        value = if (s.arah.equals("DESC", ignoreCase = true)) "Turun (DESC)" else "Naik (ASC)",
                        label = "Arah",
                        options = listOf("Naik (ASC)", "Turun (DESC)"),
                        onValueChange = { ubahArah(viewModel, s, it) },
                        modifier = Modifier.width(160.dp),
                        tooltipText = "Naik = kecil ke besar, turun = besar ke kecil",
                        optionValues = listOf("ASC", "DESC")
                    )
                    CustomIconButton(
                        icon = Icons.Default.Delete,
                        onClick = { viewModel.hapusSortDipilih(s.key) },
                        contentDescription = "Hapus urut $label",
                        tint = MaterialTheme.colorScheme.error,
                        tooltip = "Keluarkan dari urutan"
                    )
                }
            }
        }
    }
}

/**
 * Thin forwarders to the view model, matching the (viewModel, value) shape of the other callbacks
 * in this screen.
 */
private fun pilihUkuranKertas(viewModel: CustomReportViewModel, it: String) {
    viewModel.ubahUkuranKertas(it)
}

private fun pilihOrientasiKertas(viewModel: CustomReportViewModel, it: String) {
    viewModel.ubahOrientasiKertas(it)
}
