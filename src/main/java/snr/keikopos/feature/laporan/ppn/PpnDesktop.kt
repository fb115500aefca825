/*
 * Renders PpnReportRow items as a searchable desktop data grid, with totals under the DPP and PPN
 * columns, and keeps the grid's layout across sessions. PpnDesktopGrid defines the columns and
 * builds one DataGridState. That state reads each row's cells through toNilai and restores the
 * stored layout when it is created. Whenever the encoded layout changes, it is written back. For
 * each cell, DesktopDataGrid calls the sel lambda, which gets the value from toNilai again and
 * hands it to SelPpn for per-column styling. Column keys are plain strings that must match across
 * kolom, toNilai, kolomTotal and SelPpn.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.data.AppSettingService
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

/**
 * Tampilan desktop Laporan PPN sebagai tabel [DesktopDataGrid], satu baris per transaksi,
 * dengan total untuk kolom DPP dan PPN. Tata letak grid disimpan lewat [AppSettingService]
 * setiap kali berubah dan dipulihkan saat grid pertama dibuat.
 */
@Composable
fun PpnDesktopGrid(
    daftar: List<PpnReportRow>,
    modifier: Modifier = Modifier,
) {
    val settingService = remember { AppSettingService() }
    // The same key is used to read the layout when the state is created and to write it after
    // every change.
    val storageKey = "desktop_grid_layout_ppn"

    val kolom = listOf(
        DataGridColumn("noTrx", "No. Transaksi", 1.3f, tipe = DataGridTipe.TEKS),
        DataGridColumn("tanggal", "Tanggal", 1.1f, tipe = DataGridTipe.TANGGAL),
        DataGridColumn("lawanTransaksi", "Lawan Transaksi", 1.8f),
        DataGridColumn("dpp", "DPP", 1.1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("ppnRate", "Tarif", 0.7f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("ppnAmount", "PPN", 1.1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
    )

    // Because of remember, the state is built once, so the layout is restored only on first
    // composition. Rows are identified by noTrx.
    val state = remember {
        DataGridState<PpnReportRow>(kolom, { it.noTrx }) { item, key -> item.toNilai(key) }
            .apply { applyTataLetak(settingService.getItem(storageKey)) }
    }
    // The layout is encoded on every recomposition, but LaunchedEffect restarts only when the
    // string differs, so each distinct layout is saved once. A failing setItem is swallowed by
    // runCatching and the grid keeps working.
    val layoutJson = state.encodeTataLetak()
    LaunchedEffect(layoutJson) {
        runCatching { settingService.setItem(storageKey, layoutJson) }
    }

    DesktopDataGrid(
        state = state,
        data = daftar,
        modifier = modifier,
        cari = true,
        kolomTotal = listOf("dpp", "ppnAmount"),
        kosongJudul = "Tidak ada data PPN",
        kosongDeskripsi = "Transaksi ber-PPN pada periode ini akan muncul di sini.",
        sel = { item, k -> SelPpn(item.toNilai(k.key), k) },
    )
}

/**
 * Only the three numeric columns carry the raw number beside the formatted text. An unknown key
 * yields empty text, which SelPpn's else branch shows as "—".
 */
private fun PpnReportRow.toNilai(key: String): DataGridNilai = when (key) {
    "noTrx" -> DataGridNilai(noTrx)
    "tanggal" -> DataGridNilai(tanggal)
    "lawanTransaksi" -> DataGridNilai(lawanTransaksi)
    "dpp" -> DataGridNilai(formatNumber(dpp), dpp)
    "ppnRate" -> DataGridNilai(formatNumber(ppnRate), ppnRate)
    "ppnAmount" -> DataGridNilai(formatNumber(ppnAmount), ppnAmount)
    else -> DataGridNilai("")
}

@Composable
private fun SelPpn(nilai: DataGridNilai, kolom: DataGridColumn) {
    // For the rate, the formatted text gets "%" appended, so a rate of 11 shows as
    // formatNumber(11) followed by "%". The DPP and PPN columns fall to the else branch, and only
    // ppnAmount is drawn bold.
    when (kolom.key) {
        "noTrx" -> Text(
            text = nilai.teks.ifBlank { "—" },
            fontSize = DesktopMetrics.fsGrid,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary,
        )
        "tanggal" -> Text(
            text = if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks),
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        "ppnRate" -> Text(
            text = "${nilai.teks}%",
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        "lawanTransaksi" -> Text(
            text = nilai.teks.ifBlank { "—" },
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
        )
        else -> DesktopSelAngka(
            teks = nilai.teks.ifBlank { "—" },
            tebal = kolom.key == "ppnAmount",
            warna = MaterialTheme.colorScheme.onSurface,
        )
    }
}
