/*
 * Builds the custom report screen as two tabs: one lists saved templates, the other walks through
 * a five-step composer. One CustomReportViewModel holds the wizard data. Every composable here
 * reads viewModel.state or viewModel fields and sends each edit back through small private
 * callbacks. The screen itself keeps only UI state: the selected tab, focus requesters and preview
 * HTML. In the composer, a step strip sits above the body of the step in state.langkah and a
 * navigation row; on the last step, Lanjut is replaced by Pratinjau and Simpan Template, both run
 * on a coroutine scope. View model messages show in a floating snackbar and are consumed after it
 * closes, and preview HTML in either tab opens a ReportViewer that clears it on dismiss.
 */
package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.CustomReportEntity
import snr.keikopos.feature.laporan.custom.DAFTAR_DATASET
import snr.keikopos.feature.laporan.custom.DatasetDef
import snr.keikopos.feature.laporan.custom.FilterKolomSpec
import snr.keikopos.feature.laporan.custom.KolomSpec
import snr.keikopos.feature.laporan.custom.KolomTipe
import snr.keikopos.feature.laporan.custom.OPSI_FILTER
import snr.keikopos.feature.laporan.custom.SortSpec
import snr.keikopos.feature.laporan.custom.datasetKatalog
import snr.keikopos.feature.laporan.custom.punyaKolomPeriode
import snr.keikopos.services.ReportViewer
import snr.keikopos.feature.laporan.custom.validasiSumber
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.theme.isianSangatLembut
import snr.keikopos.theme.isianTegas

/**
 * Used both as the ModernTabItem id and as the initial tab value, so these strings must match what
 * ModernTab reports back through onTabSelected.
 */
private const val TAB_DESAIN = "desain"
/**
 * Only this value selects the saved-template list; it is set by the tab bar and never by the
 * composer itself.
 */
private const val TAB_SAYA = "saya"

// Layar utuh: tab "Laporan Saya" (daftar) + tab "Desain Laporan" (5 langkah)
@Composable
fun CustomReportScreen(
    onBack: () -> Unit
) {
    // Kept by remember, so the view model and everything typed into the wizard last only while
    // this screen stays in composition; leaving and re-entering creates a fresh one.
    val viewModel = remember { CustomReportViewModel() }
    // Read once per recomposition; the five step lambdas below are rebuilt each time and capture
    // this snapshot.
    val state = viewModel.state
    // dibaca lewat state agar recompose saat lebar layar berubah
    val isWide by AppViewportState.isWideScreenState()
    // Scope of this composition: preview and save coroutines started from the buttons are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Passed into steps 1 and 3 so the last field of each can drop focus from the keyboard's Next
    // action.
    val focusManager = LocalFocusManager.current
    // Starts on the composer. Only TAB_SAYA shows the list; any other value
    // also falls through to the composer branch below.
    val tabState = remember { mutableStateOf(TAB_DESAIN) }
    // Lets the Next action on the name field move focus to the description field in step 1.
    val fokusNama = remember { FocusRequester() }
    val fokusKeterangan = remember { FocusRequester() }
    // A plain map rather than Compose state, so adding requesters during composition does not
    // trigger recomposition. Filter keys map to their first value field, and key + "#2" to the
    // second field of a between filter.
    val penerimaFilter = remember { mutableMapOf<String, FocusRequester>() }
    // HTML pratinjau desain yang belum disimpan (null = tertutup).
    val htmlDraft = remember { mutableStateOf<String?>(null) }

    // tampilkan pesan lalu konsumsi
    LaunchedEffect(viewModel.pesan) {
        // Keyed on pesan: showSnackbar suspends until the snackbar is gone, so konsumsiPesan runs
        // only afterwards; if pesan changes meanwhile the effect is cancelled and restarted with
        // the new text, and the earlier one is never consumed here.
        viewModel.pesan?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.konsumsiPesan()
        }
    }

    // Each step is wrapped in a lambda so the when further down only has to call one of them; each
    // captures the current state snapshot and the shared focus objects.
    val langkah1: @Composable () -> Unit = {
        Langkah1Dataset(state, viewModel, fokusNama, focusManager, fokusKeterangan)
    }
    val langkah2: @Composable () -> Unit = {
        Langkah2Kolom(state, viewModel)
    }
    val langkah3: @Composable () -> Unit = {
        Langkah3Filter(state, viewModel, penerimaFilter, focusManager)
    }
    val langkah4: @Composable () -> Unit = {
        Langkah4GrupUrutan(state, viewModel)
    }
    val langkah5: @Composable () -> Unit = {
        Langkah5Kertas(state, viewModel)
    }
    // The outer Box lets the SnackbarHost and the ReportViewer be placed over the whole column
    // instead of taking space in it.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Desain Laporan",
                subtitle = "Susun laporan custom — 5 langkah lalu simpan template",
                onBackClick = onBack,
            )
            // weight(1f) gives the scrolling area all the height left under the top bar.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // On wide screens the content is 60% of the width and centred at the top;
                // otherwise it fills the width. The whole tab content, step strip included,
                // scrolls as one.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(if (isWide) 0.6f else 1f)
                        .align(Alignment.TopCenter)
                        .verticalScroll(rememberScrollState())
                        .padding(CommonUiDimens.spacingMd),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // ── tab: Desain Laporan (composer) · Laporan Saya (daftar) ──
                    ModernTab(
                        tabs = listOf(ModernTabItem(TAB_DESAIN, "Desain Laporan"), ModernTabItem(TAB_SAYA, "Laporan Saya")),
                        selectedTab = tabState.value,
                        onTabSelected = { onTabChange(tabState, it) },
                        modifier = Modifier.fillMaxWidth(),
                        fillWidth = true,
                    )

                    // Any tab value other than TAB_SAYA falls to the composer branch.
                    if (tabState.value == TAB_SAYA) {
                        // Sunting on a card loads that template and switches back to the composer
                        // through onTemplateSelected.
                        LaporanSayaPanel(
                            viewModel = viewModel,
                            onEdit = { template: CustomReportEntity -> onTemplateSelected(viewModel, tabState, template) },
                        )
                    } else {
                        // indikator langkah — badge nomor + judul; langkah yang belum terbuka tidak bisa diklik
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // nomor is 1-based to match state.langkah. For example, with langkah =
                            // 3, chip 3 is aktif, chips 1 and 2 are sudahLewat, and chips 4 and 5
                            // are neither.
                            JUDUL_LANGKAH.forEachIndexed { index, judul ->
                                val nomor = index + 1
                                val aktif = nomor == state.langkah
                                val sudahLewat = nomor < state.langkah
                                // bolehLangkahKe decides reachability; a chip that is not terbuka
                                // gets no clickable modifier, so tapping it does nothing, while
                                // terbuka chips jump straight to their step through pindahLangkah.
                                val terbuka = bolehLangkahKe(state, nomor)
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(CommonUiDimens.cornerMd))
                                        .background(
                                            when {
                                                // Only the active chip gets the strong primary fill;
                                                // passed and future chips share the soft
                                                // surfaceVariant fill and are told apart by the
                                                // badge tint.
                                                aktif -> isianTegas(MaterialTheme.colorScheme.primary)
                                                else -> isianSangatLembut(MaterialTheme.colorScheme.surfaceVariant)
                                            }
                                        )
                                        .then(if (terbuka) Modifier.clickable { viewModel.pindahLangkah(nomor) } else Modifier)
                                        .padding(horizontal = 8.dp, vertical = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // badge nomor — warna primer bila aktif/sudah dilewati, outline bila belum dicapai
                                    BadgeBox(
                                        text = nomor.toString(),
                                        tint = when {
                                            aktif || sudahLewat -> MaterialTheme.colorScheme.primary
                                            else -> MaterialTheme.colorScheme.outline
                                        },
                                        tooltip = "Langkah $nomor: $judul",
                                    )
                                    // The title alone marks the current step, with primary colour
                                    // and bold; passed steps keep normal text.
                                    Text(
                                        text = judul,
                                        color = when {
                                            aktif -> MaterialTheme.colorScheme.primary
                                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                        fontSize = 12.sp,
                                        fontWeight = if (aktif) FontWeight.Bold else FontWeight.Normal,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }

                        // isi langkah aktif + tombol navigasi di bawahnya
                        when (state.langkah) {
                            // Values 1 to 4 pick their own step; every other value, including
                            // anything above 5 or below 1, renders step 5.
                            1 -> langkah1()
                            2 -> langkah2()
                            3 -> langkah3()
                            4 -> langkah4()
                            else -> langkah5()
                        }

                        // Navigation row sits under the step body and scrolls with it.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Disabled on the first step and while sedangSimpan is true, so the
                            // user cannot change steps during a save.
                            CustomOutlinedButton(
                                text = "Kembali",
                                onClick = { viewModel.kembali() },
                                modifier = Modifier.weight(1f),
                                enabled = state.langkah > 1 && !viewModel.sedangSimpan,
                                tooltipText = "Kembali ke langkah sebelumnya",
                            )
                            // Before the last step only Lanjut is shown; from JUMLAH_LANGKAH on,
                            // the row shows Pratinjau and Simpan Template instead.
                            if (state.langkah < JUMLAH_LANGKAH) {
                                // bolehLanjut(state) gates moving forward, unlike the Kembali
                                // button, which only checks the step number and the save flag.
                                CustomButton(
                                    text = "Lanjut",
                                    onClick = { viewModel.lanjut() },
                                    modifier = Modifier.weight(1f),
                                    enabled = bolehLanjut(state),
                                    tooltipText = "Lanjut ke langkah berikutnya",
                                )
                            } else {
                                // Builds a throwaway entity with id "draft" from the current name
                                // and dataset and passes the spec from specDari(state) separately.
                                // htmlDraft is handed over so the viewer at the bottom of the Box
                                // opens when it holds HTML. Disabled while idPratinjau is
                                // non-null, which also blocks previews from the list tab.
                                CustomOutlinedButton(
                                    text = "Pratinjau",
                                    onClick = {
                                        val draft = CustomReportEntity(id = "draft", nama = state.nama, datasetId = state.datasetId, specJson = "")
                                        scope.launch { pratinjauLaporanAkhir(viewModel, draft, specDari(state), htmlDraft) }
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = viewModel.idPratinjau == null,
                                    tooltipText = "Pratinjau desain yang belum disimpan",
                                )
                                // tabState is passed to simpanDanMuatTab so it can move the user
                                // between tabs. The button stays disabled and shows a spinner
                                // while sedangSimpan is true; the error and warning lists of step
                                // 5 do not affect its enabled flag here.
                                CustomButton(
                                    text = "Simpan Template",
                                    onClick = {
                                        scope.launch { simpanDanMuatTab(viewModel, tabState) }
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = !viewModel.sedangSimpan,
                                    isLoading = viewModel.sedangSimpan,
                                    tooltipText = "Simpan template laporan ke daftar",
                                )
                            }
                        }
                    }
                }
            }
        }

        // floating SnackbarHost — pesan muncul mengapung di atas konten,
        // tidak mendorong / tidak mengubah tinggi panel lain
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
            snackbar = { data ->
                CustomSnackbar(viewModel, data)
            },
        )
        // Drawn last inside the Box so it lies above the content and the snackbar; dismissing it
        // sets htmlDraft back to null, which removes it.
        htmlDraft.value?.let { ReportViewer(it) { htmlDraft.value = null } }
    }
}

// Satu FocusRequester per kunci filter, dibuat saat pertama kali diminta
private fun penerima(penerimaFilter: MutableMap<String, FocusRequester>, key: String): FocusRequester =
    penerimaFilter.getOrPut(key) { FocusRequester() }

// Pindah fokus ke filter berikutnya, atau lepas fokus bila tidak ada lagi
private fun lanjutFokus(focusManager: FocusManager, penerimaFilter: MutableMap<String, FocusRequester>, keyBerikut: String?) {
    // Compose throws from requestFocus when the requester is not attached to a composed field, for
    // instance a new requester created by getOrPut for a key with no field on screen; runCatching
    // drops that failure and focus stays where it was.
    runCatching {
        // A null next key means the current field is the last one, so focus is cleared instead of
        // moved.
        if (keyBerikut != null) penerima(penerimaFilter, keyBerikut).requestFocus() else focusManager.clearFocus()
    }
}

/**
 * One summary line: the label keeps its natural width on the left, and the value takes the
 * remaining width, right-aligned, so a long value wraps inside its own column. Used by step 5 and
 * by the saved-template cards.
 */
@Composable
private fun BarisRingkasan(label: String, nilai: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.Top
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // weight(1f) plus TextAlign.End pushes the value to the right edge of the row.
        Text(
            nilai,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Heading shared by every step card and by SumberPanel, so all step titles look the same.
 */
@Composable
private fun JudulLangkah(judul: String) {
    Text(judul, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
}

/**
 * Form custom report — langkah 1 (dataset + identitas): dataset sumber,
 * panel sumber, nama, keterangan dan switch publik.
 */
@Composable
private fun CustomReportForm(
    state: CustomReportState,
    viewModel: CustomReportViewModel,
    fokusNama: FocusRequester,
    focusManager: FocusManager,
    fokusKeterangan: FocusRequester
) {
    // Padding sits inside the surface card that Langkah1Dataset wraps around this form.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        JudulLangkah("Langkah 1 \u2014 Dataset & Identitas")
        // Resolves the title for the stored dataset id; when the id is not in the catalog the
        // dropdown shows an empty value.
        val judulDataset = datasetKatalog(state.datasetId)?.judul.orEmpty()
        // options and optionValues are built from DAFTAR_DATASET in the same order, so each title
        // pairs with its id and the callback is written to receive the id.
        CustomExposedDropdown(
            value = judulDataset,
            label = "Dataset Sumber",
            options = DAFTAR_DATASET.map { it.judul },
            onValueChange = { viewModel.pilihDataset(it) },
            modifier = Modifier.fillMaxWidth(),
            optionValues = DAFTAR_DATASET.map { it.id },
            tooltipText = "Sumber data laporan \u2014 mengganti dataset mereset pilihan kolom"
        )
        // The description appears only when the current id resolves in the catalog, so nothing is
        // shown before a dataset is picked.
        datasetKatalog(state.datasetId)?.let {
            Text(
                it.keterangan,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // SumberPanel never touches the view model itself; all three edits are forwarded here.
        SumberPanel(
            state = state,
            onTambah = { viewModel.tambahSumber(it) },
            onHapus = { viewModel.hapusSumber(it) },
            onUbahLink = { alias, kunciInduk, kunci -> viewModel.ubahLinkSumber(alias, kunciInduk, kunci) }
        )
        // Next on the name field requests focus on the description; a failed request is swallowed
        // by runCatching.
        CustomInput(
            value = state.nama,
            onValueChange = { viewModel.ubahNama(it) },
            label = "Nama Laporan",
            modifier = Modifier.fillMaxWidth(),
            focusRequester = fokusNama,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { runCatching { fokusKeterangan.requestFocus() } })
        )
        // The description field is multi-line with at least three lines, and Next here clears
        // focus because it is the last text field of the step.
        CustomInput(
            value = state.keterangan,
            onValueChange = { viewModel.ubahKeterangan(it) },
            label = "Keterangan (opsional)",
            modifier = Modifier.fillMaxWidth(),
            focusRequester = fokusKeterangan,
            minLines = 3,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusManager.clearFocus() })
        )
        // Bound to state.publik; the label and supporting text are the only explanation the user
        // gets of what the flag means.
        CommonCompactSwitch(
            checked = state.publik,
            onCheckedChange = { viewModel.ubahPublik(it) },
            label = "Publik \u2014 boleh dipakai semua user di device ini",
            modifier = Modifier.fillMaxWidth(),
            supportingText = "Centang supaya template ini bisa dipakai semua user di device ini"
        )
    }
}

// Langkah 2 wizard: pilih kolom laporan, lalu atur aktif, agregasi, urutan dan hapus tiap kolom.
@Composable
private fun KolomStep(state: CustomReportState, viewModel: CustomReportViewModel) {
    // Step 2 body; the surrounding card comes from Langkah2Kolom.
    Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        JudulLangkah("Langkah 2 — Kolom")
        // skemaState may be null, for instance before a dataset is chosen; then belumDipilih is
        // empty and the add dropdown is disabled.
        val def = skemaState(state)
        // Offers only dataset columns whose key is not already in state.kolom. With columns a, b,
        // c and b chosen, the list is a and c, and picking one removes it from the next offer.
        val belumDipilih = def?.kolom?.filter { k -> state.kolom.none { it.key == k.key } }.orEmpty()
        // Pilih kolom ke dalam laporan (daftar turun-bawah); kolom yang sudah dipilih pindah ke editor di bawah.
        CustomExposedDropdown(
            value = "",
            label = "Tambah kolom…",
            options = belumDipilih.map { it.label },
            onValueChange = { key -> onKolomDipilih(viewModel, key) },
            modifier = Modifier.fillMaxWidth(),
            enabled = belumDipilih.isNotEmpty(),
            tooltipText = "Pilih kolom dataset untuk ditambahkan ke laporan",
            optionValues = belumDipilih.map { it.key },
        )
        // Hint shown only while no column has been chosen.
        if (state.kolom.isEmpty()) {
            Text("Belum ada kolom — pilih dari daftar di atas.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Rows follow the order of state.kolom, which the arrow buttons rearrange; a divider goes
        // before every row except the first.
        state.kolom.forEachIndexed { i, k ->
            if (i > 0) HorizontalDivider()
            // The column type is looked up from the schema by key and decides which aggregations
            // agregasiSahKolom allows; an empty set disables the aggregation dropdown below.
            val tipe = tipeKolomState(state, k.key)
            val sah = agregasiSahKolom(tipe)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs), verticalAlignment = Alignment.CenterVertically) {
                // The checkbox shows k.aktif and hands the change to onToggleAktif with the column
                // itself.
                Checkbox(k.aktif, { onToggleAktif(viewModel, k, it) })
                Column(Modifier.weight(1f)) {
                    // Inactive columns keep their row but are drawn in normal weight and muted
                    // colour.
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
                        onValueChange = { onUbahAgregasi(viewModel, k, it) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = sah.isNotEmpty(),
                        tooltipText = "Fungsi total untuk baris subtotal/grand total",
                        optionValues = listOf("") + sah.toList(),
                    )
                }
                // Up is disabled for the first row and down for the last. With three columns, row
                // 0 can only move down, row 2 only up, and row 1 both ways.
                CustomIconButton(icon = Icons.Default.ArrowUpward, contentDescription = "Naikkan urutan ${k.label}", tooltip = "Naikkan urutan kolom", enabled = i > 0, onClick = { viewModel.geserKolom(k.key, naik = true) })
                CustomIconButton(icon = Icons.Default.ArrowDownward, contentDescription = "Turunkan urutan ${k.label}", tooltip = "Turunkan urutan kolom", enabled = i < state.kolom.lastIndex, onClick = { viewModel.geserKolom(k.key, naik = false) })
                // Removes the column by key; it then reappears in the add dropdown above, since
                // belumDipilih is computed from state.kolom.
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

// The surface card that hosts step 2, and the small callbacks that react to filter input and
// keyboard actions.

@Composable
private fun Langkah2Kolom(state: CustomReportState, viewModel: CustomReportViewModel) {
    // Wraps the step 2 body in the shared surface card, like the other steps.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) { KolomStep(state = state, viewModel = viewModel) }
}

/**
 * Forwards the typed text unchanged; whatever checking happens is up to ubahPeriodeDari.
 */
private fun onPeriodeDariChange(viewModel: CustomReportViewModel, it: String) = viewModel.ubahPeriodeDari(it)

private fun onPeriodeSampaiChange(viewModel: CustomReportViewModel, it: String) = viewModel.ubahPeriodeSampai(it)

/**
 * Receives the column key, because the add-filter dropdown pairs labels with keys.
 */
private fun onFilterDipilih(viewModel: CustomReportViewModel, it: String) = viewModel.tambahFilterDipilih(it)

private fun onFilterKeyboardNext(
    f: FilterKolomSpec,
    state: CustomReportState,
    i: Int,
    focusManager: androidx.compose.ui.focus.FocusManager,
    penerimaFilter: MutableMap<String, androidx.compose.ui.focus.FocusRequester>,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: androidx.compose.foundation.text.KeyboardActionScope,
) {
    // A between filter has a second value field, so Next moves to its "#2" requester; any other
    // operator moves on to the next filter's first field. With filters harga (between) and stok:
    // harga value 1 goes to harga#2, harga#2 goes to stok, and stok, the last, clears focus.
    if (f.op == "between") {
        lanjutFokus(focusManager, penerimaFilter, keyBerikut = f.key + "#2")
    } else {
        // getOrNull gives null past the last filter, which lanjutFokus turns into clearing focus.
        val keyBerikut = state.filterKolom.getOrNull(i + 1)?.key
        lanjutFokus(focusManager, penerimaFilter, keyBerikut = keyBerikut)
    }
}

private fun onFilterNilaiChange(viewModel: CustomReportViewModel, f: FilterKolomSpec, it: String) =
    viewModel.ubahFilterNilaiKolom(f.key, it)

private fun onFilterNilaiDone(
    state: CustomReportState,
    i: Int,
    focusManager: androidx.compose.ui.focus.FocusManager,
    penerimaFilter: MutableMap<String, androidx.compose.ui.focus.FocusRequester>,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: androidx.compose.foundation.text.KeyboardActionScope,
) {
    // Called from the second field of a between filter, so focus skips to the next filter's first
    // field rather than back to this filter.
    lanjutFokus(focusManager, penerimaFilter, keyBerikut = state.filterKolom.getOrNull(i + 1)?.key)
}

private fun onFilterNilai2Change(viewModel: CustomReportViewModel, f: FilterKolomSpec, it: String) =
    viewModel.ubahFilterNilai2Kolom(f.key, it)

private fun onFilterOpChange(viewModel: CustomReportViewModel, f: FilterKolomSpec, it: String) =
    viewModel.ubahFilterOpKolom(f.key, it)

/**
 * Step 3 body: the period inputs appear only for datasets that have a period column, followed by
 * the add-filter dropdown and one editable row for each active filter. Focus for the filter fields
 * runs through penerimaFilter, keyed per filter.
 */
@Composable
private fun LangkahPeriodeDanFilter(
	viewModel: CustomReportViewModel,
	katalog: DatasetDef?,
	state: CustomReportState,
	penerimaFilter: MutableMap<String, FocusRequester>,
	focusManager: FocusManager,
) {
	Column(
		Modifier
			.fillMaxWidth()
			.padding(CommonUiDimens.spacingMd),
		verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
	) {
		// Heading is shown even when the dataset has no period, in which case only the filter part
		// follows.
		JudulLangkah("Langkah 3 — Periode & Filter Kolom")

		// --- PERIODE ---
		if (katalog != null && katalog.punyaKolomPeriode()) {
			// Period inputs appear only when the catalog exists and punyaKolomPeriode is true;
			// otherwise the whole block and its divider are skipped.
			Text("Periode", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
			Row(
				Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
				verticalAlignment = Alignment.Top,
			) {
				// A null lower bound is shown as an empty field.
				CustomDateInput(
					state.periode.dari.orEmpty(),
					{ onPeriodeDariChange(viewModel, it) },
					"Dari",
					Modifier.weight(1f),

					helperText = "Batas bawah rentang tanggal"
				)
				// Same as the lower bound: a null upper bound is shown as an empty field.
				CustomDateInput(
					state.periode.sampai.orEmpty(),
					{ onPeriodeSampaiChange(viewModel, it) },
					"Sampai",
					Modifier.weight(1f),

					helperText = "Batas atas rentang tanggal (inklusif)"
				)
			}
			// Tells the user that a cleared field leaves that side of the range open.
			Text(
				"Kosongkan = tanpa batas sisi itu.",
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.labelSmall
			)
			HorizontalDivider()
		}

		// --- FILTER KOLOM ---
		Text("Filter Kolom", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)

		// Dropdown tambah filter: hanya kolom non-TANGGAL yg belum difilter
		val opsiFilter =
			katalog?.kolom?.filter { it.tipe != KolomTipe.TANGGAL && state.filterKolom.none { f -> f.key == it.key } }
				.orEmpty()
		// Labels and keys come from the same filtered list, so they stay in the same order. With
		// columns tgl (TANGGAL), nama and qty, and qty already filtered, only nama is offered.
		val opsiLabelFilter = opsiFilter.map { it.label }
		val opsiKeyFilter = opsiFilter.map { it.key }

		// Disabled once every non-date column has a filter or when the catalog is null.
		CustomExposedDropdown(
			value = "",
			onValueChange = { onFilterDipilih(viewModel, it) },
			modifier = Modifier.fillMaxWidth(),
			label = "Tambah filter…",
			options = opsiLabelFilter,
			enabled = opsiFilter.isNotEmpty(),
			tooltipText = "Saring baris dengan kondisi pada satu kolom (tanggal lewat Periode di atas)",
			optionValues = opsiKeyFilter,
		)

		// Shown when there are no filters; the text points the user to the period as the only
		// limit.
		if (state.filterKolom.isEmpty()) {
			Text(
				"Belum ada filter — laporan menampilkan semua baris pada periode di atas.",
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.bodySmall
			)
		}

		// index is passed to the keyboard callbacks so they can find the following filter in
		// state.filterKolom.
		state.filterKolom.forEachIndexed { index, f ->
			if (index > 0) HorizontalDivider()
			// Falls back to the raw key when the catalog is null or no longer lists this key.
			val labelKolom = katalog?.kolom?.firstOrNull { it.key == f.key }?.label ?: f.key
			Row(
				Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
				verticalAlignment = Alignment.Top,
			) {
				Column(Modifier.weight(1f)) {
					Text(
						labelKolom,
						fontWeight = FontWeight.Medium,
						maxLines = 1,
						overflow = TextOverflow.Ellipsis,
						style = MaterialTheme.typography.bodyMedium
					)
					Row(
						Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
						verticalAlignment = Alignment.Top,
					) {
						// Registers this field under f.key, the key that the previous filter's
						// Next action asks for; for between it is labelled "Nilai 1".
						CustomInput(
							f.nilai.orEmpty(),
							{ onFilterNilaiChange(viewModel, f, it) },
							if (f.op == "between") "Nilai 1" else "Nilai",
							Modifier.weight(1f),

							keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
							keyboardActions = KeyboardActions(onNext = {
								onFilterKeyboardNext(f, state, index, focusManager, penerimaFilter, keyboardActionScope = this)
							}),
							focusRequester = penerima(penerimaFilter, f.key),
						)
						// The second field exists only while the operator is between; switching
						// the operator adds or removes it on the next recomposition, and it
						// registers under f.key + "#2".
						if (f.op == "between") {
							CustomInput(
								f.nilai2.orEmpty(),
								{ onFilterNilai2Change(viewModel, f, it) },
								"Nilai 2",
								Modifier.weight(1f),

								keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
								keyboardActions = KeyboardActions(onNext = {
									onFilterNilaiDone(state, index, focusManager, penerimaFilter, keyboardActionScope = this)
								}),
								focusRequester = penerima(penerimaFilter, f.key + "#2"),
							)
						}
					}
					// OPSI_FILTER supplies both the labels and the values, so the stored operator
					// string is exactly what the user sees.
					CustomExposedDropdown(
						value = f.op,
						onValueChange = { onFilterOpChange(viewModel, f, it) },
						modifier = Modifier.fillMaxWidth(),
						label = "Operator",
						options = OPSI_FILTER.toList(),
						tooltipText = "Operator pembanding nilai kolom dengan ketikan",
						optionValues = OPSI_FILTER.toList()
					)
				}
				// Removes the filter by key; that column then shows up again in the add-filter
				// dropdown.
				CustomIconButton(
					icon = Icons.Default.Delete,
					onClick = { viewModel.hapusFilterDipilih(f.key) },
					tint = MaterialTheme.colorScheme.error,
					contentDescription = "Hapus filter $labelKolom",
					tooltip = "Hapus filter kolom ini",
				)
			}
		}
	}
}

// Group and sort step of the custom report card, plus two callbacks for paper
// size and orientation.

@Composable
private fun Langkah4GrupUrutan(
    state: CustomReportState,
    viewModel: CustomReportViewModel
) {
    // Group and sort lists are both built from state.kolom, so only chosen columns can take part.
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
            // The same toggleGrupKolom call backs the delete buttons below; here it only receives
            // keys that are not in groupBy, because opsiGrup excludes them.
            CustomExposedDropdown(
                value = "",
                label = "Tambah grup\u2026",
                options = opsiGrup.map { it.label },
                onValueChange = { onToggleGrupKolom(viewModel, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = opsiGrup.isNotEmpty(),
                tooltipText = "Kolom aktif yang dijadikan kepala grup \u2014 tabel jadi bertingkat",
                optionValues = opsiGrup.map { it.key }
            )
            // Hint shown while groupBy is empty.
            if (state.groupBy.isEmpty()) {
                Text(
                    text = "Tanpa grup \u2014 laporan berbentuk tabel datar.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Groups are listed in groupBy order, and the label falls back to the key when
            // state.kolom has no matching column.
            state.groupBy.forEach { g ->
                val label = state.kolom.firstOrNull { it.key == g.key }?.label ?: g.key
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Calls toggleGrupKolom with a key that is already grouped, the reverse case
                    // of the add dropdown.
                    CustomIconButton(
                        icon = Icons.Default.Delete,
                        onClick = { viewModel.toggleGrupKolom(g.key) },
                        contentDescription = "Hapus grup $label",
                        tint = MaterialTheme.colorScheme.error,
                        tooltip = "Keluarkan dari grup"
                    )
                }
            }

            // Separates the group list from the sort list.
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
            // tambahSortDipilih is called only with keys not yet in state.sort, since opsiUrut
            // filters them out.
            CustomExposedDropdown(
                value = "",
                label = "Tambah urut\u2026",
                options = opsiUrut.map { it.label },
                onValueChange = { onTambahSortDipilih(viewModel, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = opsiUrut.isNotEmpty(),
                tooltipText = "Kunci pengurutan baris \u2014 ditambahkan sebagai prioritas terakhir",
                optionValues = opsiUrut.map { it.key }
            )
            // Hint shown while state.sort is empty.
            if (state.sort.isEmpty()) {
                Text(
                    text = "Tanpa urutan \u2014 memakai urutan bawaan sumber data.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The number comes from the list position, so row 1 is the first sort key and later
            // rows only break ties.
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
                    // Only an arah equal to DESC, ignoring case, shows as Turun; any other value
                    // shows as Naik. For example, "desc" shows Turun (DESC). The values handed
                    // back are ASC or DESC.
                    CustomExposedDropdown(
                        value = if (s.arah.equals("DESC", ignoreCase = true)) "Turun (DESC)" else "Naik (ASC)",
                        label = "Arah",
                        options = listOf("Naik (ASC)", "Turun (DESC)"),
                        onValueChange = { onUbahArahSortKolom(viewModel, s, it) },
                        modifier = Modifier.width(160.dp),
                        tooltipText = "Naik = kecil ke besar, turun = besar ke kecil",
                        optionValues = listOf("ASC", "DESC")
                    )
                    // Removing a sort key renumbers the rows below it on the next recomposition.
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
 * Receives one of the values listed in the step 5 dropdown, which uses the same strings as labels
 * and values.
 */
private fun pilihUkuranKertas(viewModel: CustomReportViewModel, it: String) {
    viewModel.ubahUkuranKertas(it)
}

private fun pilihOrientasiKertas(viewModel: CustomReportViewModel, it: String) {
    viewModel.ubahOrientasiKertas(it)
}

// The last step of the custom report form: the paper settings, the summary lines,
// and the warning and error boxes.
@Composable
private fun CustomReportBody(
    state: CustomReportState,
    viewModel: CustomReportViewModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        // The paper row comes first, then a summary of every earlier step, then the width check
        // and the error and warning boxes.
        JudulLangkah("Langkah 5 — Kertas & Ringkasan")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.Top,
        ) {
            // The labels double as stored values, so state.kertas.ukuran must hold LEGAL or A4
            // exactly for the dropdown to show a matching label.
            CustomExposedDropdown(
                value = state.kertas.ukuran,
                label = "Ukuran Kertas",
                options = listOf("LEGAL", "A4"),
                onValueChange = { pilihUkuranKertas(viewModel, it) },
                modifier = Modifier.weight(1f),
                tooltipText = "Ukuran kertas cetak laporan",
                optionValues = listOf("LEGAL", "A4"),
            )
            // Orientation works the same way: PORTRAIT and LANDSCAPE are both the labels and the
            // stored values.
            CustomExposedDropdown(
                value = state.kertas.orientasi,
                label = "Orientasi",
                options = listOf("PORTRAIT", "LANDSCAPE"),
                onValueChange = { pilihOrientasiKertas(viewModel, it) },
                modifier = Modifier.weight(1f),
                tooltipText = "Potret (tegak) atau lanskap (melebar)",
                optionValues = listOf("PORTRAIT", "LANDSCAPE"),
            )
        }

        HorizontalDivider()

        Text("Ringkasan", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // The catalog is looked up again here for the dataset title and the period check.
        val katalog = skemaState(state)
        // Counts active columns only; the Kolom line shows it against all chosen columns, for
        // example "2 aktif / 5".
        val aktif = state.kolom.count { it.aktif }
        // lebarDanAnggaran returns a pair: the total column width and the width allowed, both
        // shown in px below.
        val (totalLebar, anggaran) = lebarDanAnggaran(state)
        // A blank name is shown as a dash.
        BarisRingkasan("Nama", state.nama.ifBlank { "—" })
        BarisRingkasan("Dataset", katalog?.judul ?: "—")
        BarisRingkasan("Kolom", "$aktif aktif / ${state.kolom.size}")
        BarisRingkasan("Grup", state.groupBy.size.toString())
        BarisRingkasan("Urutan", state.sort.size.toString())
        BarisRingkasan("Filter", state.filterKolom.size.toString())
        // For datasets with a period column, an unset bound shows as "…", so a range with only
        // dari set reads "<dari> s/d …"; datasets without one show a fixed note.
        BarisRingkasan(
            "Periode",
            if (katalog != null && katalog.punyaKolomPeriode()) {
                "${state.periode.dari ?: "…"} s/d ${state.periode.sampai ?: "…"}"
            } else {
                "— (dataset tanpa tanggal)"
            },
        )
        BarisRingkasan("Kertas", "${state.kertas.ukuran} ${state.kertas.orientasi}")
        BarisRingkasan("Publik", if (state.publik) "Ya" else "Tidak")
        // Indikator lebar kolom live — peringatan non-blocking.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Live width check: it only colours text and does not block saving.
            Text(
                "Lebar kolom",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Red only when the total is strictly larger than the allowance: 820 / 800 turns red,
            // while 800 / 800 keeps the normal colour.
            Text(
                "$totalLebar / $anggaran px",
                color = if (totalLebar > anggaran) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Galat + peringatan non-blocking.
        if (viewModel.galat.isNotEmpty()) {
            // Error box, drawn only when viewModel.galat has entries, with one bullet per error
            // message.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.errorContainer,
                        MaterialTheme.shapes.medium,
                    )
                    .padding(CommonUiDimens.spacingSm),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Perbaiki dulu:",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each entry's pesan becomes one bullet line.
                viewModel.galat.forEach { g ->
                    Text(
                        "• ${g.pesan}",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Warnings use the tertiary container and are only displayed; like the errors, they play
        // no part in the save button's enabled flag in this screen.
        if (viewModel.peringatan.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.tertiaryContainer,
                        MaterialTheme.shapes.medium,
                    )
                    .padding(CommonUiDimens.spacingSm),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Peringatan (tidak menghalangi):",
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Warnings are plain strings and are printed as they are.
                viewModel.peringatan.forEach { p ->
                    Text(
                        "• $p",
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun Langkah5Kertas(
    state: CustomReportState,
    viewModel: CustomReportViewModel
) {
    // Step 5 card; its content comes from CustomReportBody.
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        CustomReportBody(state, viewModel)
    }
}

/**
 * Writing the tab value recomposes the screen into the chosen branch.
 */
private fun onTabChange(tabState: MutableState<String>, it: String) {
    tabState.value = it
}
/**
 * Runs when Sunting is pressed on a saved template.
 */
private fun onTemplateSelected(
    viewModel: CustomReportViewModel,
    tabState: MutableState<String>,
    entity: CustomReportEntity
) {
    // The template is loaded before the tab switch, so the composer opens on the loaded values
    // instead of the old draft.
    viewModel.muatTemplate(entity)
    // Navigasi ke tab Desain
    tabState.value = TAB_DESAIN
}

/**
 * The level comes from viewModel.pesanLevel at the time the snackbar is drawn, not from the
 * SnackbarData.
 */
@Composable
private fun CustomSnackbar(viewModel: CustomReportViewModel, data: SnackbarData) {
    CustomToastSnackbar(data, viewModel.pesanLevel)
}

// The surface card that wraps the custom report screen body.
@Composable
private fun Langkah1Dataset(
    state: CustomReportState,
    viewModel: CustomReportViewModel,
    fokusNama: FocusRequester,
    focusManager: FocusManager,
    fokusKeterangan: FocusRequester
) {
    // Step 1 card; the fields come from CustomReportForm, and both focus requesters are passed
    // through unchanged.
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        CustomReportForm(
            state,
            viewModel,
            fokusNama,
            focusManager,
            fokusKeterangan
        )
    }
}

/**
 * Receives the column key from the step 2 dropdown.
 */
private fun onKolomDipilih(viewModel: CustomReportViewModel, nama: String) { viewModel.tambahKolomDipilih(nama) }
private fun onToggleAktif(viewModel: CustomReportViewModel, k: KolomSpec, checked: Boolean) { viewModel.toggleAktif(k.key) }
// A blank choice clears the column's aggregation.
private fun onUbahAgregasi(viewModel: CustomReportViewModel, k: KolomSpec, nilai: String) { viewModel.ubahAgregasiKolom(k.key, nilai.ifBlank { null }) }

@Composable
private fun Langkah3Filter(
    state: CustomReportState,
    viewModel: CustomReportViewModel,
    penerimaFilter: MutableMap<String, FocusRequester>,
    focusManager: FocusManager,
) {
    // Resolved once per recomposition and passed down; LangkahPeriodeDanFilter accepts null and
    // then hides the period and offers no filters.
    val katalog: DatasetDef? = skemaState(state)

    // The card content is built from the dataset schema of the current state.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        // State and focus objects are passed through unchanged.
        LangkahPeriodeDanFilter(viewModel, katalog, state, penerimaFilter, focusManager)
    }
}

/**
 * The add-group dropdown feeds this with keys that are not yet grouped.
 */
private fun onToggleGrupKolom(viewModel: CustomReportViewModel, it: String) {
    viewModel.toggleGrupKolom(it)
}

private fun onTambahSortDipilih(viewModel: CustomReportViewModel, it: String) {
    viewModel.tambahSortDipilih(it)
}

/**
 * Receives ASC or DESC from the direction dropdown together with the sort key.
 */
private fun onUbahArahSortKolom(viewModel: CustomReportViewModel, s: SortSpec, it: String) {
    viewModel.ubahArahSortKolom(s.key, it)
}

/**
 * Panel gabung sumber (langkah 1): tambah dataset lain (maks. [MAKS_SUMBER_WIZARD]), atur kolom
 * penghubung induk → sumber (saran dari [saranLinkSumber]) dan hapus sumber.
 */
@Composable
private fun SumberPanel(
    state: CustomReportState,
    onTambah: (String) -> Unit,
    onHapus: (String) -> Unit,
    onUbahLink: (alias: String, kunciInduk: String?, kunci: String?) -> Unit,
) {
    // Rendered inside the step 1 form column, so it shares that column's spacing.
    JudulLangkah("Gabung Sumber (opsional)")
    // One row per source in state.sumber order; the link editors follow only for sources that have
    // a parent.
    state.sumber.forEach { s ->
        val def = datasetSumber(state, s.alias)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows alias and title, with the dataset id if the catalog has no title, plus
            // "(akar)" for the root or "← parent" otherwise. For example, source b under a reads
            // "b — title ← a".
            Text(
                "${s.alias} — ${def?.judul ?: s.datasetId}" + if (s.induk == null) " (akar)" else " ← ${s.induk}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Removes the source by alias.
            CustomIconButton(
                icon = Icons.Default.Delete,
                onClick = { onHapus(s.alias) },
                contentDescription = "Hapus sumber ${s.alias}",
                tint = MaterialTheme.colorScheme.error,
                tooltip = "Hapus sumber",
            )
        }
        // A root has no parent to link to, so return@forEach skips the link editors and
        // suggestions for it and moves on to the next source.
        val induk = s.induk ?: return@forEach
        // Parent columns come from the dataset behind the parent alias; an unknown alias gives an
        // empty list.
        val kolomInduk = datasetSumber(state, induk)?.kolom.orEmpty()
        val kolomAnak = def?.kolom.orEmpty()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        ) {
            // Each dropdown changes only its own side and passes the other side's current value,
            // so editing the parent column keeps s.kunci and the reverse.
            CustomExposedDropdown(
                value = s.kunciInduk.orEmpty(),
                label = "Kolom $induk",
                options = kolomInduk.map { it.label },
                onValueChange = { onUbahLink(s.alias, it, s.kunci) },
                modifier = Modifier.weight(1f),
                optionValues = kolomInduk.map { it.key },
            )
            CustomExposedDropdown(
                value = s.kunci.orEmpty(),
                label = "Kolom ${s.alias}",
                options = kolomAnak.map { it.label },
                onValueChange = { onUbahLink(s.alias, s.kunciInduk, it) },
                modifier = Modifier.weight(1f),
                optionValues = kolomAnak.map { it.key },
            )
        }
        // Suggestions are only offered when saranLinkSumber returns something for this alias.
        val saran = saranLinkSumber(state, s.alias)
        if (saran.isNotEmpty()) {
            // The choice is matched back by its "from → to" text and the first match wins; picking
            // a suggestion sets both link columns in one call.
            CustomExposedDropdown(
                value = "",
                label = "Saran link…",
                options = saran.map { "${it.kolomDari} → ${it.kolomKe}" },
                onValueChange = { pilih -> saran.firstOrNull { "${it.kolomDari} → ${it.kolomKe}" == pilih }?.let { onUbahLink(s.alias, it.kolomDari, it.kolomKe) } },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // tersedia lists the datasets offered as new sources, computed from the current state.
    val tersedia = datasetTersediaUntukSumber(state)
    // Enabled only when the main dataset id resolves in the catalog, fewer than MAKS_SUMBER_WIZARD
    // sources exist, and something is available to add. The callback receives the dataset id.
    CustomExposedDropdown(
        value = "",
        label = "Tambah sumber…",
        options = tersedia.map { it.judul },
        onValueChange = { onTambah(it) },
        modifier = Modifier.fillMaxWidth(),
        enabled = datasetKatalog(state.datasetId) != null && state.sumber.size < MAKS_SUMBER_WIZARD && tersedia.isNotEmpty(),
        tooltipText = "Gabungkan dataset lain (LEFT join induk → sumber)",
        optionValues = tersedia.map { it.id },
    )
    // Validation runs on every recomposition against a spec rebuilt from state, and only when
    // there is at least one source; each problem is listed in error colour.
    if (state.sumber.isNotEmpty()) {
        validasiSumber(specDari(state)).forEach {
            Text("• ${it.pesan}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Tab "Laporan Saya": daftar template tersimpan dengan sunting, pratinjau dan hapus. */
@Composable
private fun LaporanSayaPanel(
    viewModel: CustomReportViewModel,
    onEdit: (CustomReportEntity) -> Unit,
) {
    // The panel has its own scope and preview HTML, independent of the composer's htmlDraft.
    val scope = rememberCoroutineScope()
    val html = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the list loads each time the panel enters composition, which happens every
    // time the user switches to this tab.
    LaunchedEffect(Unit) { muatDaftarLaporan(viewModel) }
    // With no templates, the text tells apart loading still in progress from an empty result.
    if (viewModel.daftar.isEmpty()) {
        Text(
            if (viewModel.sedangMuatDaftar) "Memuat…" else "Belum ada template tersimpan.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // One card per template, in the order viewModel.daftar holds them.
    viewModel.daftar.forEach { t ->
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
            ) {
                Text(t.nama, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // Shows the raw dataset id when the catalog has no entry for it.
                BarisRingkasan("Dataset", datasetKatalog(t.datasetId)?.judul ?: t.datasetId)
                // The description line is omitted when keterangan is null.
                t.keterangan?.let { BarisRingkasan("Keterangan", it) }
                // Only a publik value of exactly 1 reads Ya; any other number reads Tidak.
                BarisRingkasan("Publik", if (t.publik == 1) "Ya" else "Tidak")
                BarisRingkasan("Diubah", t.modified)
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    // Sunting hands the entity to onEdit, which loads it into the composer and
                    // switches tabs.
                    CustomOutlinedButton(text = "Sunting", onClick = { onEdit(t) })
                    // Disabled on every card while idPratinjau is non-null, so only one preview,
                    // from either tab, runs at a time.
                    CustomOutlinedButton(
                        text = "Pratinjau",
                        onClick = { scope.launch { tampilkanPratinjauLaporan(viewModel, t, html) } },
                        enabled = viewModel.idPratinjau == null,
                    )
                    // Deletion runs right away on the panel's scope.
                    CustomOutlinedButton(text = "Hapus", onClick = { scope.launch { hapusTemplateLaporan(viewModel, t) } })
                }
            }
        }
    }
    // Closing the viewer clears this panel's HTML, which removes the viewer.
    html.value?.let { ReportViewer(it) { html.value = null } }
}
