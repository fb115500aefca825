/*
 * Shows discount-override records in a searchable desktop data grid whose column layout is saved
 * between sessions. DiskonOverrideDesktopGrid builds the columns and creates a DataGridState once,
 * restoring the layout from AppSettingService under a fixed key. It writes the encoded layout back
 * whenever that layout changes. diskonNilai turns each record field into a DataGridNilai, and both
 * the grid state and the SelDiskonOverride cell renderer read through it, so what is sorted or
 * searched matches what is shown.
 */
package snr.keikopos.feature.laporan.diskoverride

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.entities.DiskonOverrideEntity
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.desktop.DataGridAlign
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DataGridNilai
import snr.keikopos.global.desktop.DataGridState
import snr.keikopos.global.desktop.DataGridTipe
import snr.keikopos.global.desktop.DesktopDataGrid
import snr.keikopos.global.desktop.DesktopSelAngka
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber

/** Tabel Diskon Override versi desktop. */
@Composable
fun DiskonOverrideDesktopGrid(
    daftar: List<DiskonOverrideEntity>,
    modifier: Modifier = Modifier
) {
    // Remembered so that loading and saving the layout use the same service instance across
    // recompositions.
    val setting = remember { AppSettingService() }

    // Each key must match a branch in diskonNilai and SelDiskonOverride, otherwise the column
    // shows empty text. The list is rebuilt on every recomposition, but only the list from the
    // first composition is captured into the remembered state.
    val kolom = listOf(
        DataGridColumn("createdAt", "Waktu", 1.1f, tipe = DataGridTipe.TANGGAL),
        DataGridColumn("noTrx", "No. Transaksi", 1.2f, tipe = DataGridTipe.TEKS),
        DataGridColumn("kodeBarang", "Kode", 1.0f),
        DataGridColumn("namaBarang", "Nama Barang", 1.8f),
        DataGridColumn("user", "Kasir", 0.9f),
        DataGridColumn("hargaAsli", "Harga Asli", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("hargaBaru", "Harga Baru", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("discAsli", "Disc Asli", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, total = false),
        DataGridColumn("discBaru", "Disc Baru", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, total = false),
        DataGridColumn("selisih", "Selisih", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("alasan", "Alasan", 1.8f)
    )

    // The saved layout is read from and written to this key, so renaming it leaves any previously
    // stored layout unread.
    val keyTataLetak = "desktop_grid_layout_diskon_override"
    // Built only once, and the stored layout string is applied right away, before the first frame
    // uses the columns.
    val state = remember {
        DataGridState<DiskonOverrideEntity>(
            kolom = kolom,
            rowKey = { it.id },
            nilai = { item, key -> diskonNilai(item, key) }
        ).apply { applyTataLetak(setting.getItem(keyTataLetak)) }
    }
    // Read on every recomposition, but LaunchedEffect restarts only when the encoded string
    // differs, so a save happens on the first composition and after each real layout change.
    val tataLetak = state.encodeTataLetak()
    // simpan tata letak kolom setiap kali berubah
    LaunchedEffect(tataLetak) {
        // runCatching discards any failure from setItem, so a failed save leaves the layout
        // unpersisted instead of crashing the effect.
        runCatching { setting.setItem(keyTataLetak, tataLetak) }
    }

    // The sel lambda calls diskonNilai again for the cell being drawn. The totals row is limited
    // to selisih and the two price columns.
    DesktopDataGrid(
        state = state,
        data = daftar,
        modifier = modifier,
        cari = true,
        kolomTotal = listOf("selisih", "hargaAsli", "hargaBaru"),
        kosongJudul = "Tidak ada diskon override",
        kosongDeskripsi = "Perubahan harga/diskon yang melewati batas akan tercatat di sini.",
        sel = { item, k ->
            SelDiskonOverride(diskonNilai(item, k.key), k)
        }
    )
}

@Composable
private fun SelDiskonOverride(nilai: DataGridNilai, kolom: DataGridColumn) {
    // hargaAsli, hargaBaru, discAsli, discBaru and any unknown key fall to the else branch as a
    // plain numeric cell. Every branch shows a dash when the text is blank.
    when (kolom.key) {
        "createdAt" ->
            Text(
                if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = DesktopMetrics.fsGrid, maxLines = 1
            )

        "noTrx" ->
            Text(
                nilai.teks.ifBlank { "—" },
                color = MaterialTheme.colorScheme.primary,
                fontSize = DesktopMetrics.fsGrid,
                fontWeight = FontWeight.SemiBold
            )

        "kodeBarang" ->
            Text(
                nilai.teks.ifBlank { "—" },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = DesktopMetrics.fsGrid, maxLines = 1,
                fontWeight = FontWeight.Medium
            )

        "namaBarang", "user" ->
            Text(
                nilai.teks.ifBlank { "—" },
                color = if (kolom.key == "namaBarang")
                    MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = DesktopMetrics.fsGrid, maxLines = 1
            )

        "selisih" ->
            // merah menandai selisih harga/diskon
            DesktopSelAngka(nilai.teks.ifBlank { "—" }, tebal = true, warna = MaterialTheme.colorScheme.error)

        "alasan" ->
            Text(
                nilai.teks.ifBlank { "—" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = DesktopMetrics.fsGrid, maxLines = 1
            )

        else ->
            DesktopSelAngka(nilai.teks.ifBlank { "—" }, warna = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * Numeric columns pass both the formatted text and the raw number, so hargaAsli = 15000 yields
 * formatNumber(15000) as text and 15000 as the value. Null namaBarang or userId becomes an empty
 * string, which the renderer shows as a dash.
 */
private fun diskonNilai(item: DiskonOverrideEntity, key: String): DataGridNilai =
    when (key) {
        "createdAt" -> DataGridNilai(item.createdAt)
        "noTrx" -> DataGridNilai(item.noTrx)
        "kodeBarang" -> DataGridNilai(item.kodeBarang)
        "namaBarang" -> DataGridNilai(item.namaBarang ?: "")
        "user" -> DataGridNilai(item.userId ?: "")
        "hargaAsli" -> DataGridNilai(formatNumber(item.hargaAsli), item.hargaAsli)
        "hargaBaru" -> DataGridNilai(formatNumber(item.hargaBaru), item.hargaBaru)
        "discAsli" -> DataGridNilai(formatNumber(item.discAsli), item.discAsli)
        "discBaru" -> DataGridNilai(formatNumber(item.discBaru), item.discBaru)
        "selisih" -> DataGridNilai(formatNumber(item.selisih), item.selisih)
        "alasan" -> DataGridNilai(item.alasan)
        else -> DataGridNilai("")
    }
