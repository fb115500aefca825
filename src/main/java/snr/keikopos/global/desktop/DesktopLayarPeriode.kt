/*
 * Shows a report screen whose period is chosen with two date fields, loads its rows through the
 * suspend muat callback and hands the loaded rows to isi for drawing. Loading happens once when
 * the screen first appears and again on each press of "Tampilkan"; both paths go through the same
 * local jalankan, which keeps the busy flag and error message up to date.
 */
package snr.keikopos.global.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput

/**
 * Layar laporan grid: top bar, periode dari/sampai (awal bulan s/d hari ini) dan "Tampilkan".
 * Baris dimuat saat layar tampil dan tiap "Tampilkan"; [isi] menggambar baris yang dimuat.
 */
@Composable
fun <T> DesktopLayarPeriode(
    judul: String,
    onBackClick: () -> Unit,
    muat: suspend (dari: String, sampai: String) -> List<T>,
    isi: @Composable (List<T>) -> Unit,
) {
    // Read on every recomposition, but used only as the first value of the remembered dates, so
    // the defaults are fixed when the screen first appears: day 1 of the current month up to
    // today, in LocalDate's yyyy-MM-dd text.
    val hariIni = LocalDate.now()
    var dari by remember { mutableStateOf(hariIni.withDayOfMonth(1).toString()) }
    var sampai by remember { mutableStateOf(hariIni.toString()) }
    var data by remember { mutableStateOf(emptyList<T>()) }
    var sibuk by remember { mutableStateOf(false) }
    var pesan by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The dates are trimmed before loading; on failure the earlier rows stay shown next to the
    // error, and sibuk is cleared on success and failure alike.
    suspend fun jalankan() {
        sibuk = true
        pesan = ""
        runCatching { muat(dari.trim(), sampai.trim()) }
            .onSuccess { data = it }
            .onFailure { pesan = "Gagal memuat: ${it.message ?: it}" }
        sibuk = false
    }
    // Keyed on Unit, so it runs once on entry; editing the dates does not reload until the button
    // is pressed.
    LaunchedEffect(Unit) { jalankan() }

    Column(Modifier.fillMaxSize()) {
        // The subtitle shows the dates as typed, even before they are loaded.
        CommonTopAppBar(title = judul, subtitle = "Periode $dari s/d $sampai", onBackClick = onBackClick)
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CustomDateInput(value = dari, onValueChange = { dari = it }, label = "Dari", modifier = Modifier.width(180.dp))
            CustomDateInput(value = sampai, onValueChange = { sampai = it }, label = "Sampai", modifier = Modifier.width(180.dp))
            // onClick cannot suspend, so the load runs in the screen's scope, which is cancelled
            // when the screen leaves composition.
            CustomButton(text = "Tampilkan", onClick = { scope.launch { jalankan() } }, isLoading = sibuk)
            if (pesan.isNotBlank()) Text(pesan, color = MaterialTheme.colorScheme.error)
        }
        // weight(1f) gives the report all height left below the inputs.
        Column(Modifier.weight(1f).padding(16.dp)) { isi(data) }
    }
}
