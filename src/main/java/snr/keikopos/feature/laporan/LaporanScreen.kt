/*
 * Builds the reports menu and the filter form for list reports. daftarMenuLaporan joins each
 * area's entries, and LaporanScreen lists them by grup in a left column. An entry with layar
 * pushes that screen; any other entry becomes the selection, and its FormLaporan shows on the
 * right. FormLaporan keeps the filter values in one IsianFilter and runs the report or export on
 * the IO dispatcher. Each output first uses the entry's own html/xlsx/pdf/csv function, and
 * otherwise ListReportGenerator over the data from muat; built HTML opens in ReportViewer.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.feature.laporan.akuntasi.menuAkuntansi
import snr.keikopos.feature.laporan.custom.ui.menuCustom
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.feature.laporan.helper.menuUnit
import snr.keikopos.feature.laporan.pajak.menuPajak
import snr.keikopos.feature.laporan.penjualan.menuPenjualan
import snr.keikopos.feature.laporan.ppn.menuGrid
import snr.keikopos.feature.laporan.stock.menuStok
import snr.keikopos.feature.laporan.stock.ui.menuStokSupplier
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.services.ReportViewer

/** Every entry of the reports menu, grouped by area. */
val daftarMenuLaporan: List<MenuLaporan> = emptyList<MenuLaporan>() + menuGrid + menuStok + menuPenjualan + menuUnit + menuAkuntansi + menuStokSupplier + menuPajak + menuCustom

/** The reports menu: the program's first screen, from which every report runs. */
class LaporanScreen : Screen {
    @Composable
    override fun Content() {
        // Used only to push the screen of entries that have layar.
        val navigator = LocalNavigator.currentOrThrow
        // The selected list-report entry; while null no form is shown.
        var dipilih by remember { mutableStateOf<MenuLaporan?>(null) }
        CommonGradientBackground {
            Column(Modifier.fillMaxSize()) {
                Text("Laporan", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp))
                Row(Modifier.fillMaxSize().padding(8.dp)) {
                    LazyColumn(Modifier.width(300.dp).fillMaxHeight()) {
                        // groupBy keeps groups in order of first appearance, so the group order
                        // follows the concatenation order of daftarMenuLaporan, and entries of the
                        // same grup from different lists merge into one group.
                        daftarMenuLaporan.groupBy { it.grup }.forEach { (grup, isi) ->
                            item { Text(grup, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp)) }
                            // The selected entry is highlighted by data-class equality with
                            // dipilih.
                            items(isi) { m ->
                                Text(
                                    m.judul,
                                    color = if (m == dipilih) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // A screen entry pushes a new screen on each click and
                                        // leaves the current selection and form as they were.
                                        if (m.layar != null) navigator.push(m.layar.invoke()) else dipilih = m
                                    }.padding(horizontal = 16.dp, vertical = 6.dp),
                                )
                            }
                            item { HorizontalDivider() }
                        }
                    }
                    // weight(1f) gives the form all the width left beside the 300 dp menu.
                    dipilih?.let { FormLaporan(it, Modifier.weight(1f).fillMaxHeight()) }
                }
            }
        }
    }
}

/** The filter fields of a list report, with "Tampilkan", "Export XLSX", "Export PDF" and "Export CSV". */
@Composable
private fun FormLaporan(menu: MenuLaporan, modifier: Modifier) {
    // Read on every composition but used only for the initial filter state.
    val hariIni = LocalDate.now()
    // remember(menu) ties the state to the entry, so picking another entry resets the filters to
    // the first of the current month through today.
    var isian by remember(menu) { mutableStateOf(IsianFilter(dari = hariIni.withDayOfMonth(1).toString(), sampai = hariIni.toString())) }
    // A non-null value opens the viewer at the end of the form.
    var html by remember(menu) { mutableStateOf<String?>(null) }
    var pesan by remember(menu) { mutableStateOf("") }
    // While true, the buttons are disabled and "Tampilkan" shows its loading state.
    var sibuk by remember(menu) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val f = menu.filter

    // Marks the form busy and clears the message, then runs the work on the IO dispatcher. Any
    // exception becomes a "Gagal: …" message, and busy is cleared whether the work succeeds or
    // fails.
    fun jalankan(kerja: suspend () -> Unit) {
        sibuk = true
        pesan = ""
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { kerja() } }.onFailure { pesan = "Gagal: ${it.message ?: it}" }
            sibuk = false
        }
    }
    // Writes into defaultReportDir, whose getter also creates the folder. The file name is the
    // title with each run of non-alphanumerics turned into one hyphen and the edges trimmed, plus
    // the current millis. For example "Laba Rugi per Bulan" becomes
    // "Laba-Rugi-per-Bulan-<millis>.xlsx".
    fun ekspor(akhiran: String, tulis: (String) -> Unit) = jalankan {
        val nama = menu.judul.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-')
        val path = File(defaultReportDir, "$nama-${System.currentTimeMillis()}.$akhiran").path
        // If the writer throws, the success message below is skipped and jalankan shows the
        // failure instead.
        tulis(path)
        // PDF exports write the HTML at the same path with ".pdf" turned into ".html".
        pesan = "Tersimpan: ${if (akhiran == "pdf") path.replace(".pdf", ".html") else path}"
    }

    // Shows one text filter, or nothing when tampil is false. nama is the IsianFilter field name
    // looked up in menu.opsi: a listed field gets a dropdown of those values, and any other field
    // gets free text. ubah is a copy function, so each edit replaces the whole IsianFilter.
    @Composable
    fun isianTeks(tampil: Boolean, nama: String, label: String, nilai: String, ubah: IsianFilter.(String) -> IsianFilter) {
        if (!tampil) return
        val pilihan = menu.opsi[nama]
        if (pilihan != null) {
            CustomExposedDropdown(value = nilai, label = label, options = pilihan, onValueChange = { isian = isian.ubah(it) }, modifier = Modifier.fillMaxWidth())
        } else {
            CustomInput(value = nilai, onValueChange = { isian = isian.ubah(it) }, label = label, modifier = Modifier.fillMaxWidth())
        }
    }

    CommonSurfaceCard(modifier = modifier.padding(start = 8.dp)) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(menu.judul, style = MaterialTheme.typography.titleLarge)
            // The period shows as two date fields sharing the row's width equally.
            if (f.showPeriode) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomDateInput(value = isian.dari, onValueChange = { isian = isian.copy(dari = it) }, label = "Dari", modifier = Modifier.weight(1f))
                CustomDateInput(value = isian.sampai, onValueChange = { isian = isian.copy(sampai = it) }, label = "Sampai", modifier = Modifier.weight(1f))
            }
            // Fields always appear in this fixed order, whatever order the FilterConfig flags are
            // set in.
            isianTeks(f.showJenis, "jenis", "Jenis", isian.jenis) { copy(jenis = it) }
            isianTeks(f.showLokasi, "lokasi", "Lokasi", isian.lokasi) { copy(lokasi = it) }
            isianTeks(f.showSupplier, "supplier", "Supplier", isian.supplier) { copy(supplier = it) }
            isianTeks(f.showCustomer, "customer", "Customer", isian.customer) { copy(customer = it) }
            isianTeks(f.showTipeCustomer, "tipeCustomer", "Tipe Customer", isian.tipeCustomer) { copy(tipeCustomer = it) }
            isianTeks(f.showBarang, "barang", "Barang", isian.barang) { copy(barang = it) }
            isianTeks(f.showUnit, "unit", "Unit", isian.unit) { copy(unit = it) }
            isianTeks(f.showBarcode, "barcode", "Barcode", isian.barcode) { copy(barcode = it) }
            isianTeks(f.showNoDo, "noDo", "No. DO", isian.noDo) { copy(noDo = it) }
            isianTeks(f.showUserId, "userId", "User", isian.userId) { copy(userId = it) }
            isianTeks(f.showStatus, "status", "Status", isian.status) { copy(status = it) }
            isianTeks(f.showAkun, "akun", "Akun", isian.akun) { copy(akun = it) }
            isianTeks(f.showCompareMode, "compareMode", "Pembanding", isian.compareMode) { copy(compareMode = it) }
            isianTeks(f.showTipeProduksi, "tipeProduksi", "Tipe Produksi", isian.tipeProduksi) { copy(tipeProduksi = it) }
            isianTeks(f.showMutasiFilter, "mutasiFilter", "Mutasi", isian.mutasiFilter) { copy(mutasiFilter = it) }
            isianTeks(f.showMinAge, "minAge", "Minimal Umur (hari)", isian.minAge) { copy(minAge = it) }
            isianTeks(f.showSort, "sort", "Urutkan", isian.sort) { copy(sort = it) }
            if (f.showHideStokSistem) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(isian.hideStokSistem, { isian = isian.copy(hideStokSistem = it) })
                Text("Sembunyikan stok sistem")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current isian is captured before the work starts, so the report uses the
                // values at click time. The entry's own html is used first; otherwise the muat
                // data goes through ListReportGenerator.
                CustomButton(text = "Tampilkan", enabled = !sibuk, isLoading = sibuk, onClick = {
                    val isi = isian
                    jalankan { html = menu.html?.invoke(isi) ?: ListReportGenerator().buildHtmlString(menu.muat!!(isi)) }
                })
                // XLSX is always offered, while PDF and CSV appear only when the entry has muat or
                // its own writer.
                CustomOutlinedButton(text = "Export XLSX", enabled = !sibuk, onClick = {
                    val isi = isian
                    ekspor("xlsx") { path -> menu.xlsx?.invoke(isi, path) ?: ListReportGenerator().generateXlsx(menu.muat!!(isi), path) }
                })
                // Hidden for entries that have neither muat nor pdf.
                if (menu.muat != null || menu.pdf != null) CustomOutlinedButton(text = "Export PDF", enabled = !sibuk, onClick = {
                    val isi = isian
                    ekspor("pdf") { path -> menu.pdf?.invoke(isi, path) ?: ListReportGenerator().generatePdf(menu.muat!!(isi), path) }
                })
                // Hidden for entries that have neither muat nor csv.
                if (menu.muat != null || menu.csv != null) CustomOutlinedButton(text = "Export CSV", enabled = !sibuk, onClick = {
                    val isi = isian
                    ekspor("csv") { path -> menu.csv?.invoke(isi, path) ?: ListReportGenerator().generateCsv(menu.muat!!(isi), path) }
                })
            }
            // Shows the last saved path or failure.
            if (pesan.isNotBlank()) Text(pesan)
        }
    }
    // Closing the viewer clears html, which removes it.
    html?.let { ReportViewer(it) { html = null } }
}
