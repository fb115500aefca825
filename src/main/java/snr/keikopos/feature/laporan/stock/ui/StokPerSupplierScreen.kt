/*
 * Compose screen listing stock per supplier, with a purchase-order panel beside it. All data and
 * actions live in `StokPerSupplierViewModel`. The screen reads its state to draw the filter rows,
 * the item card list and the PO list, and forwards every edit, sort, add and remove to view model
 * methods. Local state holds only the date text fields, a status message, and two overlays: the
 * thermal PO text in a dialog and an opname report in `ReportViewer`. Both PO outputs go through
 * `keluaranPo`, which fetches the company name on the IO dispatcher and makes a time-based PO
 * number before running the given writer.
 */
package snr.keikopos.feature.laporan.stock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.stock.generateOpnameReport
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.services.ReportViewer
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils

/** Layar Stok per Supplier: kartu stok/terjual/order per barang dan panel Purchase Order. */
class StokPerSupplierScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Remembered, so one view model serves every recomposition of this screen.
        val vm = remember { StokPerSupplierViewModel(RepositorySwitcher(), SessionManager.getInstance()) }
        // Snapshot used for drawing. The click handlers below reread `vm.state`, so they use the
        // values current when the click happens.
        val state = vm.state
        val scope = rememberCoroutineScope()
        val snackbar = remember { SnackbarHostState() }
        // Seeded from the view model once. Later state changes do not rewrite the field, and
        // typing does not reach the view model until "Muat" is pressed.
        var dari by remember { mutableStateOf(state.dari) }
        // Keeps only the first ten characters of the stored end date.
        var sampai by remember { mutableStateOf(state.sampai.take(10)) }
        // Last status or failure text from PO output or opname. Each new result replaces it.
        var pesan by remember { mutableStateOf("") }
        var teksTermal by remember { mutableStateOf<String?>(null) }
        var laporanOpname by remember { mutableStateOf<String?>(null) }

        // Runs whenever the toast text changes and ignores null. `showSnackbar` suspends until the
        // snackbar is dismissed, and only then is the toast consumed, so the same text can trigger
        // the effect again later.
        LaunchedEffect(state.poToast) {
            val toast = state.poToast ?: return@LaunchedEffect
            snackbar.showSnackbar(toast)
            vm.consumePoToast()
        }

        // Keluaran PO (termal / XLSX) memakai nama perusahaan dan nomor PO dari waktu saat ini.
        fun keluaranPo(tulis: suspend (perusahaan: String, noPo: String) -> Unit) {
            // Launched in the composition's scope, so leaving the screen cancels a pending output.
            scope.launch {
                // Failures from the company lookup and from the writer both end up in `pesan` as
                // "Gagal: …".
                runCatching {
                    val perusahaan = withContext(Dispatchers.IO) { SessionManager.getInstance().getCurrentPerusahaan()?.naPer.orEmpty() }
                    // The PO number is "PO-" plus the local time as yyyyMMdd-HHmmss, so two
                    // outputs within the same second get the same number.
                    tulis(perusahaan, "PO-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")))
                }.onFailure { pesan = "Gagal: ${it.message ?: it}" }
            }
        }

        CommonGradientBackground {
            Column(Modifier.fillMaxSize()) {
                CommonTopAppBar(title = "Stok per Supplier", subtitle = "Purchase Order", onBackClick = { navigator.pop() })
                Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CustomDateInput(value = dari, onValueChange = { dari = it }, label = "Dari", modifier = Modifier.weight(1f))
                            CustomDateInput(value = sampai, onValueChange = { sampai = it }, label = "Sampai", modifier = Modifier.weight(1f))
                            // Sends the edited date texts to the view model. Editing the fields
                            // alone loads nothing.
                            CustomButton(text = "Muat", onClick = { vm.onDateRange(dari, sampai) }, isLoading = state.isLoading)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Entries with a blank kode are always kept. Others are kept when the
                            // search is blank, or when name or kode contains it, ignoring case.
                            val pilihan = state.suppliers.filter {
                                it.kode.isBlank() || state.cariSupplier.isBlank() ||
                                    it.nama.contains(state.cariSupplier, true) || it.kode.contains(state.cariSupplier, true)
                            }
                            CustomInput(value = state.cariSupplier, onValueChange = vm::onCariSupplierChange, label = "Cari supplier", modifier = Modifier.weight(1f))
                            // Options show names but report the kode from `optionValues`. Since
                            // both lists come from the same `pilihan`, the name lookup in
                            // `onValueChange` finds the entry.
                            CustomExposedDropdown(
                                value = state.selectedSupplier,
                                label = "Supplier",
                                options = pilihan.map { it.nama },
                                onValueChange = { kode -> vm.selectSupplierFromPicker(kode, pilihan.first { it.kode == kode }.nama) },
                                modifier = Modifier.weight(1f),
                                optionValues = pilihan.map { it.kode },
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CustomInput(value = state.cariNama, onValueChange = vm::onCariNamaChange, label = "Cari barang", modifier = Modifier.weight(1f))
                            // Limits the card list to items that have an order quantity.
                            CommonCompactSwitch(checked = state.onlyWithOrder, onCheckedChange = vm::onOnlyOrderChange, label = "Hanya yang ada order", modifier = Modifier.weight(1f))
                        }
                        // View model errors are shown in the error color, above the local status
                        // message.
                        state.errorMsg?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        if (pesan.isNotBlank()) Text(pesan)
                        Box(Modifier.weight(1f)) {
                            // Sort, order drafts and add-to-PO are handled by the view model. The
                            // opname action builds a report for one item code.
                            StokSupplierCardList(
                                rows = state.displayRows,
                                urut = state.urut,
                                naik = state.urutNaik,
                                onSort = vm::toggleUrut,
                                onOpname = { kode ->
                                    val s = vm.state
                                    scope.launch {
                                        // The opname uses the period stored in the view model, not
                                        // unsubmitted date text. Failures go to `pesan`.
                                        runCatching {
                                            laporanOpname = withContext(Dispatchers.IO) {
                                                // The report is generated and rendered to HTML on
                                                // the IO dispatcher, then shown by the
                                                // `ReportViewer` at the end of `Content`.
                                                ListReportGenerator().buildHtmlString(generateOpnameReport(s.dari, s.sampai, kode, ::formatReportNumber, RepositoryHelper.sumberDataMutasiStok))
                                            }
                                        }.onFailure { pesan = "Gagal: ${it.message ?: it}" }
                                    }
                                },
                                onAddToPo = vm::addToPo,
                                orderDraft = state.orderDraft,
                                onEditOrder = vm::onEditOrder,
                            )
                        }
                    }
                    // Fixed-width PO panel beside the list, which takes the remaining width.
                    CommonSurfaceCard(modifier = Modifier.width(400.dp).fillMaxHeight()) {
                        Column(Modifier.padding(12.dp).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Purchase Order", style = MaterialTheme.typography.titleMedium)
                            // Shows "-" while no supplier name is set. The count is for all PO
                            // items, not just the filtered ones.
                            Text("Supplier: ${state.poSupplierNama.ifBlank { "-" }} · ${state.poItems.size} item")
                            CustomInput(value = state.cariPo, onValueChange = vm::onCariPoChange, label = "Cari di PO", modifier = Modifier.fillMaxWidth())
                            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Shows only the items that match the PO search. Keying by kode
                                // keeps each row's remembered qty text attached to its item when
                                // the list changes.
                                items(PoBulk.saring(state.poItems, state.cariPo), key = { it.kode }) { item ->
                                    BarisPo(item, onQty = { vm.onChangePoQty(item.kode, it) }, onHapus = { vm.removeFromPo(item.kode) })
                                }
                            }
                            // The total sums every PO item, including those hidden by the search.
                            Text("Total: ${formatThousandSeparator(state.poItems.sumOf { it.subTotal })}", style = MaterialTheme.typography.titleSmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                CustomButton(text = "Tambah semua", onClick = vm::tambahSemuaKePo, tooltipText = "Tambah semua barang supplier terpilih di daftar ke PO")
                                CustomOutlinedButton(text = "Kosongkan", onClick = vm::clearPo)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Disabled while the PO is empty. The view model state is captured
                                // at click time, so the output uses the items as they were then,
                                // even if the PO changes while the company name loads.
                                CustomOutlinedButton(text = "Cetak termal", enabled = state.poItems.isNotEmpty(), onClick = {
                                    val s = vm.state
                                    keluaranPo { perusahaan, noPo ->
                                        teksTermal = buildPoThermal(perusahaan, noPo, s.poSupplierNama, DateTimeUtils.currentDateString, s.poItems)
                                    }
                                })
                                // Writes into `defaultReportDir` under a file name derived from
                                // the PO number.
                                CustomOutlinedButton(text = "Export XLSX", enabled = state.poItems.isNotEmpty(), onClick = {
                                    val s = vm.state
                                    keluaranPo { perusahaan, noPo ->
                                        val path = File(defaultReportDir, poExportFileName(noPo)).path
                                        // The export runs on the IO dispatcher and returns the
                                        // number of items written, which the message then reports.
                                        val n = withContext(Dispatchers.IO) { exportPoToXlsx(s.poItems, s.poSupplierNama, perusahaan, noPo, path) }
                                        pesan = "PO tersimpan ($n item): $path"
                                    }
                                })
                            }
                        }
                    }
                }
            }
            // Toasts from the view model appear here as info-level snackbars.
            SnackbarHost(snackbar) { CustomToastSnackbar(it, ToastLevel.Info) }
        }

        // The thermal text is shown in a monospace font so its character-based layout keeps its
        // columns. It scrolls when it is longer than the dialog.
        teksTermal?.let { teks ->
            AlertDialog(
                onDismissRequest = { teksTermal = null },
                confirmButton = { TextButton(onClick = { teksTermal = null }) { Text("Tutup") } },
                title = { Text("Purchase Order (termal)") },
                text = {
                    Text(teks, fontFamily = FontFamily.Monospace, modifier = Modifier.verticalScroll(rememberScrollState()))
                },
            )
        }
        // Closing the viewer clears the report, which removes the overlay.
        laporanOpname?.let { ReportViewer(it) { laporanOpname = null } }
    }
}

/** Satu baris PO: nama/kode, qty yang bisa diubah, jumlah, dan tombol hapus. */
@Composable
private fun BarisPo(item: PoItem, onQty: (Double) -> Unit, onHapus: () -> Unit) {
    // Teks qty ikut qty di PO; teks yang belum berupa angka valid tidak mengubah PO.
    var teks by remember(item.kode, item.qty) {
        // Whole quantities are shown without a decimal part, for example 3.0 as "3" and 2.5 as
        // "2.5". When this item's qty in the PO changes, the key changes and the text is rebuilt
        // from the new number.
        mutableStateOf(if (item.qty == item.qty.toLong().toDouble()) item.qty.toLong().toString() else item.qty.toString())
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Falls back to the item code when the name is blank.
            Text(item.nama.ifBlank { item.kode }, maxLines = 1)
            Text("${item.kode} · ${formatThousandSeparator(item.harga)} · ${formatThousandSeparator(item.subTotal)}",
                style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
        // Every edit updates the visible text. Only text that `parseOrderDraft` turns into a
        // number is passed on to the PO.
        CustomInput(
            value = teks,
            onValueChange = { t -> teks = t; parseOrderDraft(t)?.let(onQty) },
            label = item.satuan.ifBlank { "Qty" },
            modifier = Modifier.width(90.dp),
        )
        // Removes this item from the PO through the view model.
        CustomIconButton(icon = Icons.Filled.Delete, onClick = onHapus, contentDescription = "Hapus dari PO", sizeDp = 30.dp)
    }
}
