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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.CustomReportEntity
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.theme.isianSangatLembut
import snr.keikopos.theme.isianTegas

private const val TAB_DESAIN = "desain"
private const val TAB_SAYA = "saya"

// Layar utuh: tab "Laporan Saya" (daftar) + tab "Desain Laporan" (5 langkah)
@Composable
fun CustomReportScreen(
    onBack: () -> Unit
) {
    // Held with remember, so the draft survives recompositions but is rebuilt from scratch once
    // this screen leaves the composition.
    val viewModel = remember { CustomReportViewModel() }
    val state = viewModel.state
    // dibaca lewat state agar recompose saat lebar layar berubah
    val isWide by AppViewportState.isWideScreenState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val focusManager = LocalFocusManager.current
    // Starts on the composer. The literal must stay equal to TAB_DESAIN, since any other value
    // also falls through to the composer branch below.
    val tabState = remember { mutableStateOf("desain") }
    val fokusNama = remember { FocusRequester() }
    val fokusKeterangan = remember { FocusRequester() }
    // A plain map, so adding or removing requesters does not trigger recomposition. It keeps one
    // FocusRequester per String key across recompositions.
    val penerimaFilter = remember { mutableMapOf<String, FocusRequester>() }

    // tampilkan pesan lalu konsumsi
    LaunchedEffect(viewModel.pesan) {
        viewModel.pesan?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.konsumsiPesan()
        }
    }

    // Each step is wrapped in a lambda over the current state and view model. Only the branch
    // chosen below is composed.
    val langkah1: @Composable () -> Unit = {
        Langkah1Modul(state, viewModel, fokusNama, focusManager, fokusKeterangan)
    }
    val langkah2: @Composable () -> Unit = {
        Langkah2Kolom(state, viewModel)
    }
    val langkah3: @Composable () -> Unit = {
        Langkah3Grup(state, viewModel, penerimaFilter, focusManager)
    }
    val langkah4: @Composable () -> Unit = {
        FilterPanel(state, viewModel)
    }
    val langkah5: @Composable () -> Unit = {
        AgregasiPanel(state, viewModel)
    }
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Desain Laporan",
                subtitle = "Susun laporan custom — 5 langkah lalu simpan template",
                onBackClick = onBack,
            )
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Wide screens use 60% of the width, centred at the top. Narrow screens use the
                // full width. The whole column scrolls vertically.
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
                        onTabSelected = { tabState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        fillWidth = true,
                    )

                    if (tabState.value == TAB_SAYA) {
                        // Editing loads the template into the same view model and then switches to
                        // the composer, so step 1 shows the loaded values.
                        LaporanSayaPanel(
                            viewModel = viewModel,
                            onEdit = { template: CustomReportEntity ->
                                viewModel.muatUntukEdit(template)
                                tabState.value = TAB_DESAIN
                            },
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
                            // The index is 0-based and nomor is 1-based, matching state.langkah.
                            // Index 0 is step 1.
                            JUDUL_LANGKAH.forEachIndexed { index, judul ->
                                val nomor = index + 1
                                val aktif = nomor == state.langkah
                                val sudahLewat = nomor < state.langkah
                                // Only steps that bolehLangkahKe allows get a click handler. Taps
                                // on locked steps do nothing.
                                val terbuka = bolehLangkahKe(state, nomor)
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(CommonUiDimens.cornerMd))
                                        .background(
                                            when {
                                                // The background marks only the active step. Passed
                                                // steps keep the soft fill and are told apart by the
                                                // badge colour.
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
                            // Any langkah other than 1 to 4 falls to step 5, so an out-of-range
                            // value still renders a panel.
                            1 -> langkah1()
                            2 -> langkah2()
                            3 -> langkah3()
                            4 -> langkah4()
                            else -> langkah5()
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Disabled on step 1 and while a save is running, so the step cannot
                            // move under an unfinished save.
                            CustomOutlinedButton(
                                text = "Kembali",
                                onClick = { viewModel.kembali() },
                                modifier = Modifier.weight(1f),
                                enabled = state.langkah > 1 && !viewModel.sedangSimpan,
                                tooltipText = "Kembali ke langkah sebelumnya",
                            )
                            // Steps 1 to 4 show Lanjut, gated by bolehLanjut. Step 5 replaces it
                            // with the save button.
                            if (state.langkah < 5) {
                                CustomButton(
                                    text = "Lanjut",
                                    onClick = { viewModel.lanjut() },
                                    modifier = Modifier.weight(1f),
                                    enabled = bolehLanjut(state),
                                    tooltipText = "Lanjut ke langkah berikutnya",
                                )
                            } else {
                                // The save runs in the composition-bound scope, so it is cancelled
                                // if the screen leaves the composition. The button stays disabled
                                // while saving, which blocks a second tap. tabState is passed in
                                // so the save can switch tabs itself.
                                CustomButton(
                                    text = "Simpan Template",
                                    onClick = {
                                        scope.launch { simpanTemplate(viewModel, tabState) }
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
                Snackbar(snackbarData = data)
            },
        )
    }
}
