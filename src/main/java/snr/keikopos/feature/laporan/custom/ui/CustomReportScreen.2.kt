package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import snr.keikopos.global.CommonUiDimens

@Composable
fun CustomReportScreen(
    viewModel: CustomReportViewModel,
    onBack: () -> Unit
) {
    val isWide by rememberIsWideScreen()
    val state = viewModel.state
    val hasil = viewModel.hasil
    var tab by remember { mutableStateOf("susun") }
    val focusManager = LocalFocusManager.current
    // Kept across recompositions so each filter key keeps the same FocusRequester; a new one each
    // pass would lose the link to its field.
    val penerimaFilter = remember { mutableMapOf<String, FocusRequester>() }
    val fokusKeterangan = remember { FocusRequester() }

    // Satu FocusRequester per kunci filter, dibuat saat pertama kali diminta
    fun penerima(key: String): FocusRequester = penerimaFilter.getOrPut(key) { FocusRequester() }

    // Pindah fokus ke filter berikutnya, atau lepas fokus bila tidak ada lagi
    fun lanjutFokus(keyBerikut: String?) {
        // requestFocus throws when the requester is not attached to a field, for example a key
        // whose filter is not shown, so the failure is swallowed and focus stays where it was.
        runCatching {
            if (keyBerikut != null) penerima(keyBerikut).requestFocus() else focusManager.clearFocus()
        }
    }

    SimpleScaffold(title = "Laporan Khusus", onBack = onBack) { pad ->
        Column(
            modifier = commonScaffoldContentModifier(pad, isWide),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
        ) {
            // Only "hasil" maps to index 1; any other value selects index 0, matching the if/else
            // below, where every non-"hasil" value shows the builder steps.
            TabRow(selectedTabIndex = if (tab == "hasil") 1 else 0) {
                Tab(selected = tab == "susun", onClick = { tab = "susun" }, text = { Text("Susun") })
                Tab(selected = tab == "hasil", onClick = { tab = "hasil" }, text = { Text("Hasil") })
            }

            // The result tab shows the row count and the filters; the filters get their focus
            // chain from penerima and lanjutFokus above.
            if (tab == "hasil") {
                BarisRingkasan(label = "Jumlah Baris Laporan", nilai = "${hasil.size} baris")
                FilterLaporan(
                    state = state,
                    viewModel = viewModel,
                    penerima = { penerima(it) },
                    lanjutFokus = { lanjutFokus(it) }
                )
            } else {
                // Only the builder steps scroll here; the result branch adds no scroll of its own.
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                ) {
                    JudulLangkah("Langkah 1 - Pilih Tabel Utama")
                    LangkahDataset(
                        state = state,
                        onPilih = { viewModel.pilihDataset(it) }
                    )

                    JudulLangkah("Langkah 2 - Gabungkan Tabel")
                    LangkahSumber(
                        state = state,
                        onTambah = { viewModel.tambahSumber(it) },
                        onHapus = { viewModel.hapusSumber(it) },
                        onUbahLink = { alias, kunciInduk, kunci -> viewModel.ubahLinkSumber(alias, kunciInduk, kunci) }
                    )

                    JudulLangkah("Langkah 3 - Simpan Laporan")
                    OutlinedTextField(
                        value = state.nama,
                        label = { Text("Nama Laporan") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { runCatching { fokusKeterangan.requestFocus() } }),
                        onValueChange = { viewModel.ubahNama(it) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = state.keterangan,
                        label = { Text("Keterangan") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                        onValueChange = { viewModel.ubahKeterangan(it) },
                        modifier = Modifier.fillMaxWidth().focusRequester(fokusKeterangan)
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight makes the label take the free width, which pushes the switch
                        // to the end of the row.
                        Text("Publik", modifier = Modifier.weight(1f))
                        Switch(checked = state.publik, onCheckedChange = { viewModel.ubahPublik(it) })
                    }
                }
            }
        }
    }
}

@Composable
private fun BarisRingkasan(label: String, nilai: String) {
    // The label keeps its natural width and the value takes the rest, right-aligned, so a long
    // value wraps inside its own space.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.Top
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            nilai,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End
        )
    }
}

@Composable
private fun JudulLangkah(judul: String) {
    Text(judul, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
}
