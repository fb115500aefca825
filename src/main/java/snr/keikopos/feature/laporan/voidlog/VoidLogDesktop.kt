/*
 * Shows void, remove and abandon records in a configurable desktop data grid whose column layout
 * is saved to app settings. VoidLogDesktopGrid builds the column list, a remembered grid state and
 * a save effect, then hands the rows to DesktopDataGrid. voidLogNilai is the single source of cell
 * values, used both by the state for every column key and by SelVoidLog when drawing a cell. Each
 * row can expand into SnapshotCartAnak, which parses the record's JSON cart snapshot into
 * AbandonedItem lines.
 */
package snr.keikopos.feature.laporan.voidlog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.Json

import snr.keikopos.data.AppSettingService
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatNumber
import snr.keikopos.global.desktop.DataGridAlign
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DataGridNilai
import snr.keikopos.global.desktop.DataGridState
import snr.keikopos.global.desktop.DataGridTipe
import snr.keikopos.global.desktop.DesktopDataGrid
import snr.keikopos.global.desktop.DesktopSelAngka
import snr.keikopos.models.AbandonedItem
import snr.keikopos.models.JualVoidModel

// Grid Void Log versi desktop: satu DesktopDataGrid flat. Tata letak kolom
// disimpan ke AppSettingService dengan kunci "desktop_grid_layout_void_log".
@Composable
fun VoidLogDesktopGrid(
    daftar     : List<JualVoidModel>,
    modifier   : Modifier = Modifier
) {
    // The settings service is remembered so the same instance is kept across recompositions, and
    // gridKey is the one key used for both reading and writing the layout.
    val settings = remember { AppSettingService() }
    val gridKey  = "desktop_grid_layout_void_log"

    // Column keys here must match the branches in voidLogNilai and SelVoidLog, or the cell falls
    // back to an empty value. Columns with tampil = false start hidden, and the type column cannot
    // be hidden.
    val semuaKolom = listOf(
        DataGridColumn("voidType",    "Jenis",           weight = 0.9f, align = DataGridAlign.TENGAH, tipe = DataGridTipe.BADGE, bisaDisembunyikan = false),
        DataGridColumn("voidAt",      "Waktu Void",      weight = 1.2f, tipe = DataGridTipe.TANGGAL),
        DataGridColumn("noTrx",       "No. Transaksi",   weight = 1.3f, tipe = DataGridTipe.TEKS),
        DataGridColumn("tanggalJual", "Tgl Jual",        weight = 1.1f, tipe = DataGridTipe.TANGGAL, tampil = false),
        DataGridColumn("customer",    "Customer",        weight = 1.6f),
        DataGridColumn("totalItem",   "Item",            weight = 0.7f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("total",       "Nilai Jual",      weight = 1.1f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("tunai",       "Tunai",           weight = 0.9f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("nonTunai",    "Non-Tunai",       weight = 0.9f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("kasir",       "Kasir",           weight = 1.0f),
        DataGridColumn("userVoid",    "Di-void Oleh",    weight = 1.0f),
        DataGridColumn("voidReason",  "Alasan",          weight = 1.8f)
    )

    // The state is built once, so later changes to semuaKolom do not reach it. The row key uses
    // the record id and falls back to noTrx when the id is blank. The saved layout is applied
    // once, right after creation.
    val state = remember {
        DataGridState<JualVoidModel>(
            kolom  = semuaKolom,
            rowKey = { it.id.ifBlank { it.noTrx } },
            nilai  = { item, key -> voidLogNilai(item, key) }
        ).also { s -> s.applyTataLetak(settings.getItem(gridKey)) }
    }

    // Simpan tata letak grid tiap kali berubah.
    val tataLetak = state.encodeTataLetak()
    // This runs on first composition and again whenever the encoded layout string changes, so it
    // also writes back the layout that was just loaded. runCatching keeps a settings write failure
    // from breaking the grid.
    LaunchedEffect(tataLetak) {
        runCatching { settings.setItem(gridKey, tataLetak) }
    }

    // kolomTotal names total and totalItem; these are the columns whose voidLogNilai results also
    // carry a numeric angka. The sel lambda recomputes the value through voidLogNilai, so the
    // displayed text matches what the state works with.
    DesktopDataGrid(
        state         = state,
        data          = daftar,
        modifier      = modifier,
        cari          = true,
        kolomTotal    = listOf("total", "totalItem"),
        kosongJudul   = "Tidak ada void record",
        kosongDeskripsi = "Void, batal, dan barang yang dihapus dari keranjang akan tercatat di sini.",
        detailBaris   = { item -> SnapshotCartAnak(item.cartSnapshot) },
        sel           = { item, col -> SelVoidLog(nilai = voidLogNilai(item, col.key), item = item, kolom = col) }
    )
}

/** Isi snapshot keranjang (JSON daftar AbandonedItem) dari satu catatan
 *  pembatalan, ditampilkan sebagai baris-baris tipis. */
@Composable
private fun SnapshotCartAnak(cartSnapshot: String?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DesktopMetrics.cellPadX, vertical = DesktopMetrics.chkGap),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // A null or blank snapshot shows a fixed message, and parsing is skipped.
        if (cartSnapshot.isNullOrBlank()) {
            Text("Tidak ada snapshot keranjang untuk catatan ini.",
                 color = MaterialTheme.colorScheme.onSurfaceVariant,
                 fontSize = DesktopMetrics.fsUi)
        } else {
            // Keyed on the snapshot string, so the JSON is parsed again only when the string
            // changes. Any decode error becomes an empty list. This means malformed JSON and an
            // empty array both end up at the same "empty / unreadable" message below.
            val cartItems = remember(cartSnapshot) {
                runCatching {
                    Json.decodeFromString<List<AbandonedItem>>(cartSnapshot)
                }.getOrElse { emptyList() }
            }
            if (cartItems.isEmpty()) {
                Text("Snapshot keranjang kosong / tidak terbaca.",
                     color = MaterialTheme.colorScheme.onSurfaceVariant,
                     fontSize = DesktopMetrics.fsUi)
            } else {
                // The count is the number of cart entries, not the sum of their quantities.
                Text("Isi keranjang saat ${cartItems.size} item dibatalkan:",
                     color = MaterialTheme.colorScheme.onSurfaceVariant,
                     fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
                // Lines are numbered from 1, using the list index plus one.
                cartItems.forEachIndexed { idx, ci ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.chkGap),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("${idx + 1}.",
                             color = MaterialTheme.colorScheme.onSurfaceVariant,
                             fontSize = DesktopMetrics.fsLabel)
                        // weight(1f) gives code and name the remaining row width, clipped to one
                        // line so the price and subtotal columns stay aligned.
                        Text("${ci.kode} — ${ci.nama}",
                             modifier = Modifier.weight(1f),
                             color = MaterialTheme.colorScheme.onSurface,
                             fontSize = DesktopMetrics.fsUi, maxLines = 1)
                        // Shows unit price times quantity, with the quantity formatted at zero
                        // decimal places.
                        Text("${formatCurrency(ci.harga)} × ${formatDecimal(ci.qty, 0)}",
                             color = MaterialTheme.colorScheme.onSurfaceVariant,
                             fontSize = DesktopMetrics.fsLabel, maxLines = 1)
                        // The subtotal is read from the stored item rather than computed from
                        // harga × qty, so it shows what the snapshot recorded.
                        DesktopSelAngka(formatCurrency(ci.subtotal), tebal = true)
                    }
                }
            }
        }
    }
}

/**
 * Draws one grid cell by branching on the column key. The numeric columns (totalItem, total,
 * tunai, nonTunai) and any unknown key all fall to the else branch. Blank text is shown as an em
 * dash in every branch except the type badge.
 */
@Composable
private fun SelVoidLog(nilai: DataGridNilai, item: JualVoidModel, kolom: DataGridColumn) {
    // Only "VOID" gets the error tint; "REMOVE", "ABANDON" and any other type use the tertiary
    // colour. The tooltip has its own text for each of the three known types and a generic one
    // otherwise.
    when (kolom.key) {
        "voidType" -> BadgeBox(
            text   = nilai.teks,
            tint   = if (item.voidType == "VOID") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary,
            tooltip = when (item.voidType) {
                "VOID"    -> "Transaksi jadi yang dibatalkan (void)"
                "REMOVE"  -> "Barang dihapus dari keranjang sebelum disimpan"
                "ABANDON" -> "Transaksi ditinggalkan tanpa disimpan"
                else      -> "Catatan pembatalan"
            }
        )
        "voidReason" -> Text(
            text  = nilai.teks.ifBlank { "—" },
            color = if (nilai.teks.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            fontSize = DesktopMetrics.fsGrid,
            maxLines = 2
        )
        "voidAt", "tanggalJual" -> Text(
            text  = if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsGrid,
            maxLines = 1
        )
        "noTrx" -> Text(
            text  = nilai.teks.ifBlank { "—" },
            color = MaterialTheme.colorScheme.primary,
            fontSize = DesktopMetrics.fsGrid,
            fontWeight = FontWeight.SemiBold
        )
        "customer" -> Text(
            text  = nilai.teks.ifBlank { "—" },
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = DesktopMetrics.fsGrid,
            maxLines = 1
        )
        "kasir", "userVoid" -> Text(
            text  = nilai.teks.ifBlank { "—" },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsGrid,
            maxLines = 1
        )
        else -> DesktopSelAngka(
            teks = nilai.teks.ifBlank { "—" },
            tebal = kolom.key == "total",
            warna = MaterialTheme.colorScheme.onSurface
        )
    }
}

/** Nilai sel grid Void Log untuk satu kunci kolom. */
private fun voidLogNilai(item: JualVoidModel, key: String): DataGridNilai = when (key) {
    "voidType"   -> DataGridNilai(teks = item.voidType)
    "voidReason" -> DataGridNilai(teks = item.voidReason)
    "voidAt"     -> DataGridNilai(teks = item.voidAt)
    "kasir"      -> DataGridNilai(teks = item.userIdJual.orEmpty())
    "userVoid"   -> DataGridNilai(teks = item.userIdVoid.orEmpty())
    "customer"   -> DataGridNilai(teks = buildString {
                        // The customer cell joins the customer code and customer name with " — ".
                        // For example, "C01" and "Walk-in" give "C01 — Walk-in". If only one is
                        // non-blank, it appears alone. If both are blank, the text is empty and
                        // SelVoidLog shows a dash.
                        if (!item.customer.isNullOrBlank())     append(item.customer)
                        if (!item.namaCustomer.isNullOrBlank()) {
                            // The separator is added only when the code was appended first, so a
                            // name on its own never starts with " — ".
                            if (isNotEmpty()) append(" — ")
                            append(item.namaCustomer)
                        }
                    })
    "tunai"      -> DataGridNilai(teks = formatNumber(item.tunai), angka = item.tunai ?: 0.0)
    "nonTunai"   -> DataGridNilai(teks = formatNumber(item.nonTunai), angka = item.nonTunai ?: 0.0)
    "total"      -> DataGridNilai(teks = formatNumber(item.total), angka = item.total)
    "totalItem"  -> DataGridNilai(teks = formatNumber(item.totalItem), angka = item.totalItem)
    "noTrx"      -> DataGridNilai(teks = item.noTrx)
    "tanggalJual"-> DataGridNilai(teks = item.tanggalJual.orEmpty())
    else         -> DataGridNilai(teks = "")
}
