/*
 * Draws a table driven entirely by a shared DataGridState: each recomposition takes the visible
 * columns and the filtered, sorted rows from the state, so typing in the search box, clicking a
 * header or using the column menu changes the state and the grid redraws from it. The header, body
 * and total rows all lay out the same visible columns with the same weights, and each ends with a
 * trailing space of barisKananLebar so their cells line up. Expanded rows are tracked by their
 * rowKey in a remembered list, and totals are summed over the rows currently shown.
 */
package snr.keikopos.global.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatNumber
import snr.keikopos.theme.isianSangatLembut

/**
 * Tabel desktop: judul kolom (klik mengurutkan), kotak cari bila [cari], baris total untuk
 * [kolomTotal], pesan kosong, sel kustom [sel], rincian baris [detailBaris] (klik baris membuka),
 * slot ujung baris [barisKanan] selebar [barisKananLebar]. Kolom di [sisipiKolomFormatif] diberi latar.
 * Menu kolom mengatur tampil dan urutan kolom.
 */
@Composable
fun <T> DesktopDataGrid(
    state: DataGridState<T>,
    data: List<T>,
    modifier: Modifier = Modifier,
    cari: Boolean = false,
    kolomTotal: List<String> = emptyList(),
    kosongJudul: String = "Tidak ada data",
    kosongDeskripsi: String = "",
    sel: (@Composable (T, DataGridColumn) -> Unit)? = null,
    detailBaris: (@Composable (T) -> Unit)? = null,
    sisipiKolomFormatif: List<String> = emptyList(),
    barisKanan: (@Composable (T) -> Unit)? = null,
    barisKananLebar: Dp = 0.dp,
) {
    // Only columns with tampil = true are drawn, and the header, body and total rows all loop over
    // this same list, which keeps their cells in step.
    val kolom = state.kolomTampil
    // Recomputed on every recomposition from state.cari, urutKolom and urutNaik, so the search
    // only matches text in visible columns, and a hidden sort column still orders the rows.
    val baris = state.baris(data)
    // Holds rowKey values of expanded rows; a key is not removed when its row is filtered out, so
    // the row reopens expanded when it matches again.
    val terbuka = remember { mutableStateListOf<Any>() }
    val latarFormatif = isianSangatLembut(MaterialTheme.colorScheme.primaryContainer)

    // Every cell goes through here, so a column's weight gives it the same share of width in every
    // row; tambahan comes before padding, which makes a header's click area cover the whole cell.
    @Composable
    fun RowScope.Sel(k: DataGridColumn, tambahan: Modifier = Modifier, isi: @Composable () -> Unit) {
        Box(
            Modifier.weight(k.weight).then(tambahan)
                .background(if (k.key in sisipiKolomFormatif) latarFormatif else Color.Transparent)
                .padding(horizontal = DesktopMetrics.cellPadX, vertical = 4.dp),
            contentAlignment = when (k.align) {
                // AWAL, TENGAH and AKHIR map to start, centre and end inside the cell.
                DataGridAlign.AWAL -> Alignment.CenterStart
                DataGridAlign.TENGAH -> Alignment.Center
                DataGridAlign.AKHIR -> Alignment.CenterEnd
            },
        ) { isi() }
    }

    Column(modifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The field is optional, but baris() filters on state.cari either way, so a search
            // text set elsewhere still narrows the rows when this field is hidden.
            if (cari) OutlinedTextField(
                value = state.cari, onValueChange = { state.cari = it }, singleLine = true,
                label = { Text("Cari") }, modifier = Modifier.width(280.dp),
            )
            // Takes the free width so the column menu button sits at the right end.
            Spacer(Modifier.weight(1f))
            MenuKolom(state)
        }
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant), verticalAlignment = Alignment.CenterVertically) {
            // The arrow appears only on the sort column: ↑ while ascending, ↓ while descending.
            kolom.forEach { k ->
                val panah = if (state.urutKolom != k.key) "" else if (state.urutNaik) " ↑" else " ↓"
                // Clicking a different column starts it ascending; clicking the same one again
                // flips the direction.
                Sel(k, Modifier.clickable { state.urutkan(k.key) }) {
                    Text(k.judul + panah, fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
            // Matches the width of the trailing row slot so header cells stay above their body
            // cells.
            Spacer(Modifier.width(barisKananLebar))
        }
        // Shown when nothing matches, including when data has rows but none fit the search.
        if (baris.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(kosongJudul, style = MaterialTheme.typography.titleMedium)
                if (kosongDeskripsi.isNotBlank()) Text(kosongDeskripsi, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsUi)
            }
        }
        // fill = false lets the list shrink to its rows, so the total row sits right under the
        // last row instead of at the bottom.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            // The keys must be unique across rows, as the lazy list rejects a key used twice; they
            // also keep each row's place when sorting changes.
            items(baris, key = { state.rowKey(it) }) { r ->
                val kunci = state.rowKey(r)
                Column {
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = detailBaris != null) {
                            // Toggles the row's key in the list; when detailBaris is null the
                            // click is disabled, so the list never grows.
                            if (kunci in terbuka) terbuka.remove(kunci) else terbuka.add(kunci)
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        kolom.forEach { k ->
                            Sel(k) {
                                // A custom cell renderer replaces the default text for every
                                // column, not just some.
                                if (sel != null) sel(r, k)
                                else Text(state.nilai(r, k.key).teks, fontSize = DesktopMetrics.fsGrid, maxLines = 1)
                            }
                        }
                        // The slot is drawn only when barisKanan is given; the header and total
                        // rows always reserve its width.
                        if (barisKanan != null) Box(Modifier.width(barisKananLebar)) { barisKanan(r) }
                    }
                    // Details open directly under their row, above the divider.
                    if (detailBaris != null && kunci in terbuka) detailBaris(r)
                    HorizontalDivider()
                }
            }
        }
        if (kolomTotal.isNotEmpty() && baris.isNotEmpty()) {
            // Sums only the shown rows, so a search narrows the totals; with kolomTotal = [qty,
            // harga] and harga marked total = false, only qty gets a value.
            val total = state.total(baris, kolomTotal)
            Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)) {
                // The first visible column shows the "Total" label only when it has no total of
                // its own.
                kolom.forEachIndexed { i, k ->
                    Sel(k) {
                        val n = total[k.key]
                        if (n != null) DesktopSelAngka(formatNumber(n), tebal = true)
                        else if (i == 0) Text("Total", fontSize = DesktopMetrics.fsGrid, fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.width(barisKananLebar))
            }
        }
    }
}

/** Menu kolom: centang tampil dan geser kiri/kanan. */
@Composable
private fun MenuKolom(state: DataGridState<*>) {
    // Local to this menu; it closes again through onDismissRequest.
    var buka by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { buka = true }) { Icon(Icons.Filled.ViewColumn, contentDescription = "Atur kolom") }
        DropdownMenu(expanded = buka, onDismissRequest = { buka = false }) {
            // Lists every column, hidden ones too, so a hidden column can be switched back on
            // here.
            state.kolom.forEach { k ->
                Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Columns that cannot be hidden have a disabled box; aturTampil also refuses
                    // to hide them.
                    Checkbox(k.tampil, { state.aturTampil(k.key, it) }, enabled = k.bisaDisembunyikan)
                    Text(k.judul, Modifier.width(140.dp), fontSize = DesktopMetrics.fsUi)
                    // The move is by one place in the full column list, so moving past a hidden
                    // neighbour changes no visible order; at either end nothing happens.
                    IconButton(onClick = { state.geser(k.key, -1) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geser kiri") }
                    IconButton(onClick = { state.geser(k.key, 1) }) { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Geser kanan") }
                }
            }
        }
    }
}

/** Sel angka rata kanan; [tebal] untuk penekanan. */
@Composable
fun DesktopSelAngka(teks: String, tebal: Boolean = false, warna: Color = MaterialTheme.colorScheme.onSurface) {
    // Single line, aligned to the end so figures line up on the right of their cell.
    Text(
        teks,
        color = warna,
        fontSize = DesktopMetrics.fsGrid,
        fontWeight = if (tebal) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.End,
        maxLines = 1,
    )
}
