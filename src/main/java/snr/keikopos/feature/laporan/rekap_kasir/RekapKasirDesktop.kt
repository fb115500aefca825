package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.global.toProperCase
import snr.keikopos.global.desktop.DataGridAlign
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DataGridNilai
import snr.keikopos.global.desktop.DataGridState
import snr.keikopos.global.desktop.DataGridTipe
import snr.keikopos.global.desktop.DesktopDataGrid
import snr.keikopos.global.desktop.DesktopSelAngka
import snr.keikopos.models.RSalesDailyUser

/**
 * Rekap kasir desktop: daftar `RSalesDailyUser` ditampilkan sebagai grid, satu kolom per komponen rekap
 * (Modal, Penjualan, Tunai, ..., Selisih). Tiap baris punya tombol cetak ([onPrint]) dan rincian ([onRincian]).
 * Tata letak kolom disimpan lewat `AppSettingService`.
 */
@Composable
fun RekapKasirDesktopGrid(
    daftar: List<RSalesDailyUser>,
    onPrint: (RSalesDailyUser) -> Unit,
    onRincian: (RSalesDailyUser) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tata letak kolom: kunci unik per grid agar preferensi kolom tiap grid tak saling menimpa. Dibaca sekali
    // saat state dibuat; disimpan otomatis via LaunchedEffect saat tata letak berubah.
    val service = remember { AppSettingService() }
    // This key names the saved column layout in AppSettingService. Changing it drops every user's
    // saved widths, order and visibility for this grid, and reusing it in another grid would make
    // the two overwrite each other's layout.
    val kunciTataLetak = "desktop_grid_layout_rekap_kasir"
    // Identitas kasir dan tanggal, lalu komponen rekap, diakhiri selisih.
    val kolom = listOf(
        DataGridColumn("userId", "Kasir", 1.1f),
        DataGridColumn("tanggal", "Tanggal", 1.1f, tipe = DataGridTipe.TANGGAL, tampil = false),
        DataGridColumn("modal", "Modal", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("jual", "Penjualan", 1.1f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("jualTunai", "Jual Tunai", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("jualNonTunai", "Jual Non-Tunai", 1.1f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("returJual", "Retur Jual", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("piutang", "Terima Piutang", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("beli", "Pembelian", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("hutang", "Bayar Hutang", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("biayaOperasional", "Biaya", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("kasMasuk", "Kas Masuk", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("kasKeluar", "Kas Keluar", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("tunai", "Tunai", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("nonTunai", "Non-Tunai", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("setoran", "Setoran", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("selisih", "Selisih", 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
    )
    // State diingat lintas recomposition; tata letak tersimpan diterapkan saat state dibuat.
    val state = remember { DataGridState<RSalesDailyUser>(kolom, { if (it.id.isBlank()) "${it.userId}-${it.tanggal}" else it.id }, ::rekapNilai).apply { applyTataLetak(service.getItem(kunciTataLetak)) } }
    // Simpan otomatis setiap kali tata letak berubah.
    val tataLetak = state.encodeTataLetak()
    // Gagal tulis diabaikan; preferensi tata letak tidak penting bagi layar ini.
    LaunchedEffect(tataLetak) { runCatching { service.setItem(kunciTataLetak, tataLetak) } }

    // Kolom angka yang ditonjolkan.
    val formatif = listOf("jual", "tunai", "nonTunai", "setoran", "selisih")
    // Rows are identified by their id, or by "userId-tanggal" when the id is blank, so two
    // blank-id rows for the same cashier and date share one identity. The grid receives the
    // current list on every recomposition, while column state and the saved layout live in the
    // remembered state and survive data changes.
    DesktopDataGrid(
        state = state,
        data = daftar,
        modifier = modifier,
        cari = true,
        sisipiKolomFormatif = formatif,
        kosongJudul = "Tidak ada data untuk tanggal ini",
        kosongDeskripsi = "Rekap muncul setelah ada transaksi penjualan/kas pada tanggal terpilih.",
        barisKanan = { r ->
            // Tombol cetak dan rincian berdampingan di ujung baris.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The print button hands the whole row to onPrint, so the caller decides what gets
                // printed. A null userId leaves the accessibility description ending in a space
                // rather than the text "null". Its width, together with the second button, is what
                // barisKananLebar reserves.
                CustomIconButton(
                    icon = Icons.Outlined.Print,
                    onClick = { onPrint(r) },
                    tooltip = "Cetak",
                    tint = MaterialTheme.colorScheme.tertiary,
                    sizeDp = DesktopMetrics.ctlHSm,
                    contentDescription = "Cetak rekap kasir ${r.userId ?: ""}",
                )
                // This is the second of the two ctlHSm-wide buttons. barisKananLebar is set to
                // exactly twice ctlHSm, so adding, removing or resizing a button here requires
                // changing that width too, or the buttons will be clipped or leave a gap.
                CustomIconButton(
                    icon = Icons.AutoMirrored.Outlined.ReceiptLong,
                    onClick = { onRincian(r) },
                    tooltip = "Rincian",
                    tint = MaterialTheme.colorScheme.primary,
                    sizeDp = DesktopMetrics.ctlHSm,
                    contentDescription = "Rincian komponen rekap ${r.userId ?: ""}",
                )
            }
        },
        barisKananLebar = DesktopMetrics.ctlHSm * 2,
        sel = { r, k -> SelRekapKasir(rekapNilai(r, k.key), k) },
    )
}

/**
 * Sel kustom: kasir ditampilkan tebal berwarna primary, tanggal diformat, dan kolom selisih berwarna error
 * bila nilainya tidak nol. Teks kosong ditampilkan sebagai "—".
 */
@Composable
private fun SelRekapKasir(nilai: DataGridNilai, kolom: DataGridColumn) {
    // Selisih is always drawn emphasised and turns the error colour whenever its number is
    // non-zero, with null counted as 0. Any shortage or surplus stands out, and a missing value is
    // never flagged. In the else branch only jual, tunai and nonTunai are emphasised. Setoran is
    // in the grid's emphasis list but renders plainly here, so emphasis for a column has to be
    // changed in both places.
    when (kolom.key) {
        "selisih" -> DesktopSelAngka(
            nilai.teks.ifBlank { "—" },
            tebal = true,
            warna = if ((nilai.angka ?: 0.0) != 0.0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        // Kasir (tebal, primary) dan tanggal (redup); sisanya sel angka.
        "userId" -> Text(
            toProperCase(nilai.teks.ifBlank { "—" }),
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        "tanggal" -> Text(
            if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks),
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        else -> DesktopSelAngka(nilai.teks.ifBlank { "—" }, tebal = kolom.key == "jual" || kolom.key == "tunai" || kolom.key == "nonTunai", warna = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * Nilai sel per kolom: untuk kolom numerik berisi teks terformat dan angka `Double` (null dianggap 0) untuk
 * pengurutan; untuk kasir dan tanggal hanya teks. Kunci tak dikenal → sel kosong.
 */
private fun rekapNilai(item: RSalesDailyUser, key: String): DataGridNilai = when (key) {
    "userId" -> DataGridNilai(item.userId ?: "")
    "tanggal" -> DataGridNilai(item.tanggal ?: "")
    "modal" -> DataGridNilai(formatNumber(item.modal), item.modal ?: 0.0)
    "jual" -> DataGridNilai(formatNumber(item.jual), item.jual ?: 0.0)
    "jualTunai" -> DataGridNilai(formatNumber(item.jualTunai), item.jualTunai ?: 0.0)
    "jualNonTunai" -> DataGridNilai(formatNumber(item.jualNonTunai), item.jualNonTunai ?: 0.0)
    "returJual" -> DataGridNilai(formatNumber(item.returJual), item.returJual ?: 0.0)
    "piutang" -> DataGridNilai(formatNumber(item.piutang), item.piutang ?: 0.0)
    "beli" -> DataGridNilai(formatNumber(item.beli), item.beli ?: 0.0)
    "hutang" -> DataGridNilai(formatNumber(item.hutang), item.hutang ?: 0.0)
    "biayaOperasional" -> DataGridNilai(formatNumber(item.biayaOperasional), item.biayaOperasional ?: 0.0)
    "kasMasuk" -> DataGridNilai(formatNumber(item.kasMasuk), item.kasMasuk ?: 0.0)
    "kasKeluar" -> DataGridNilai(formatNumber(item.kasKeluar), item.kasKeluar ?: 0.0)
    "tunai" -> DataGridNilai(formatNumber(item.tunai), item.tunai ?: 0.0)
    "nonTunai" -> DataGridNilai(formatNumber(item.nonTunai), item.nonTunai ?: 0.0)
    "setoran" -> DataGridNilai(formatNumber(item.setoran), item.setoran ?: 0.0)
    "selisih" -> DataGridNilai(formatNumber(item.selisih), item.selisih ?: 0.0)
    else -> DataGridNilai("")
}
