package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton

// Langkah 2 wizard: pilih kolom laporan, lalu atur aktif, agregasi, urutan dan hapus tiap kolom.
@Composable
private fun KolomStep(state: CustomReportState, viewModel: CustomReportViewModel) {
    Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        JudulLangkah("Langkah 2 — Kolom")
        val def = skemaState(state)
        // With no schema this list is empty, so the add dropdown is disabled. Keys already in
        // state.kolom are filtered out, so a column cannot be added twice.
        val belumDipilih = def?.kolom?.filter { k -> state.kolom.none { it.key == k.key } }.orEmpty()
        // Pilih kolom ke dalam laporan (daftar turun-bawah); kolom yang sudah dipilih pindah ke editor di bawah.
        CustomExposedDropdown(
            value = "",
            label = "Tambah kolom…",
            options = belumDipilih.map { it.label },
            onValueChange = { key -> viewModel.tambahKolom(key) },
            modifier = Modifier.fillMaxWidth(),
            enabled = belumDipilih.isNotEmpty(),
            tooltipText = "Pilih kolom dataset untuk ditambahkan ke laporan",
            optionValues = belumDipilih.map { it.key },
        )
        // Shown only while no column is chosen; the add dropdown above stays visible either way.
        if (state.kolom.isEmpty()) {
            Text("Belum ada kolom — pilih dari daftar di atas.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The list order is the order the arrow buttons change, so the index decides which arrows
        // are enabled.
        state.kolom.forEachIndexed { i, k ->
            if (i > 0) HorizontalDivider()
            val tipe = tipeKolomState(state, k.key)
            // When the column type allows no aggregation, the aggregation dropdown is disabled and
            // shows only "(tanpa)".
            val sah = agregasiSahKolom(tipe)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs), verticalAlignment = Alignment.CenterVertically) {
                // Unchecking keeps the column in the list. The label below is only dimmed and
                // lighter, so it can be re-enabled without adding it again.
                Checkbox(k.aktif, { viewModel.setKolomAktif(k.key, it) })
                Column(Modifier.weight(1f)) {
                    Text(
                        k.label, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        fontWeight = if (k.aktif) FontWeight.Medium else FontWeight.Normal,
                        color = if (k.aktif) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Pilih fungsi agregasi tiap kolom dari daftar turun-bawah (hanya aktif bila tipe kolom mendukung agregasi).
                    CustomExposedDropdown(
                        value = k.agregasi ?: "(tanpa)",
                        label = "Agregasi",
                        options = listOf("(tanpa)") + sah.toList(),
                        onValueChange = { viewModel.setAgregasiKolom(k.key, it) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = sah.isNotEmpty(),
                        tooltipText = "Fungsi total untuk baris subtotal/grand total",
                        optionValues = listOf("") + sah.toList(),
                    )
                }
                // Disabled on the first row, so geserKolom is never asked from here to move a
                // column above index 0.
                CustomIconButton(icon = Icons.Default.ArrowUpward, contentDescription = "Naikkan urutan ${k.label}", tooltip = "Naikkan urutan kolom", enabled = i > 0, onClick = { viewModel.geserKolom(k.key, naik = true) })
                // Disabled on the last row, which mirrors the up button at the other end.
                CustomIconButton(icon = Icons.Default.ArrowDownward, contentDescription = "Turunkan urutan ${k.label}", tooltip = "Turunkan urutan kolom", enabled = i < state.kolom.lastIndex, onClick = { viewModel.geserKolom(k.key, naik = false) })
                // Unlike the arrows, this button has no enabled condition, so any row can be
                // removed at any time.
                CustomIconButton(
                    icon = Icons.Default.Delete,
                    contentDescription = "Hapus kolom ${k.label}",
                    tooltip = "Hapus kolom dari laporan",
                    tint = MaterialTheme.colorScheme.error,
                    onClick = { viewModel.hapusKolomDipilih(k.key) },
                )
            }
        }

    }
}
