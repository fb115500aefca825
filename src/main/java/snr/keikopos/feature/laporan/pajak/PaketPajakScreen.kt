/*
 * Builds a tax workbook from a period and a ProfilPajak. The dates, profile, turnover text and
 * attachment toggles live in remembered state, and each edit replaces profil with a copy. "Buat
 * Paket Pajak" parses the turnover, then runs tulisPaketPajak on the IO dispatcher. Its progress
 * callback updates a stage line, and the result shows either the saved path or the failure
 * message.
 */
package snr.keikopos.feature.laporan.pajak

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.shared.repository.RepositorySwitcher

/** Paket Pajak: periode dan profil pajak, lalu workbook .xlsx berisi sheet-sheet pajak. */
class PaketPajakScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The default period is the whole previous month, from its first to its last day.
        val lalu = LocalDate.now().minusMonths(1)
        var dari by remember { mutableStateOf(lalu.withDayOfMonth(1).toString()) }
        var sampai by remember { mutableStateOf(lalu.withDayOfMonth(lalu.lengthOfMonth()).toString()) }
        var profil by remember { mutableStateOf(ProfilPajak()) }
        // Kept as typed text and parsed only when the package is built.
        var omzetAgregat by remember { mutableStateOf("0") }
        // Not cleared at the start of a run, so the previous stage stays until the first new
        // callback.
        var progres by remember { mutableStateOf("") }
        var hasil by remember { mutableStateOf("") }
        var sibuk by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val opsi = profil.opsi
        // Each triple holds a label, the current value and a copy function. The list is rebuilt
        // from opsi on each composition, so every switch reads the current profile.
        val saklar = listOf<Triple<String, Boolean, (Boolean) -> OpsiLampiran>>(
            Triple("Biaya Operasional", opsi.biayaOperasional) { opsi.copy(biayaOperasional = it) },
            Triple("Biaya Produksi", opsi.biayaProduksi) { opsi.copy(biayaProduksi = it) },
            Triple("Penerimaan Piutang", opsi.penerimaanPiutang) { opsi.copy(penerimaanPiutang = it) },
            Triple("Daftar Saldo Piutang", opsi.saldoPiutang) { opsi.copy(saldoPiutang = it) },
            Triple("Daftar Saldo Hutang", opsi.saldoHutang) { opsi.copy(saldoHutang = it) },
            Triple("Laba Rugi", opsi.labaRugi) { opsi.copy(labaRugi = it) },
            Triple("Neraca", opsi.neraca) { opsi.copy(neraca = it) },
        )

        CommonGradientBackground {
            Column(Modifier.fillMaxSize()) {
                // labelMasaPajak is wrapped in runCatching, so half-typed dates give an empty
                // subtitle instead of an exception.
                CommonTopAppBar("Paket Pajak", runCatching { labelMasaPajak(dari, sampai) }.getOrDefault(""), onBackClick = { navigator.pop() })
                Column(
                    Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CustomDateInput(dari, { dari = it }, "Dari", Modifier.width(180.dp))
                        CustomDateInput(sampai, { sampai = it }, "Sampai", Modifier.width(180.dp))
                        // Enum names serve as both the shown text and the value passed to valueOf.
                        CustomExposedDropdown(
                            profil.jenisSpt.name, "Jenis SPT", JenisSpt.entries.map { it.name },
                            { profil = profil.copy(jenisSpt = JenisSpt.valueOf(it)) }, Modifier.width(180.dp),
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Shows each label but sends the name, so valueOf receives the enum name.
                        CustomExposedDropdown(
                            profil.bentukWp.name, "Bentuk WP", BentukWp.entries.map { it.label },
                            { profil = profil.copy(bentukWp = BentukWp.valueOf(it)) }, Modifier.width(220.dp),
                            optionValues = BentukWp.entries.map { it.name },
                        )
                        CustomExposedDropdown(
                            profil.metodePph.name, "Metode PPh", MetodePph.entries.map { it.label },
                            { profil = profil.copy(metodePph = MetodePph.valueOf(it)) }, Modifier.width(260.dp),
                            optionValues = MetodePph.entries.map { it.name },
                        )
                        CustomInput(omzetAgregat, { omzetAgregat = it }, "Omzet agregat (Rp)", Modifier.width(200.dp))
                    }
                    CommonCompactSwitch(profil.pkp, { profil = profil.copy(pkp = it) }, "PKP", Modifier.width(420.dp))
                    CommonCompactSwitch(
                        profil.pembebasanOp, { profil = profil.copy(pembebasanOp = it) }, "Pembebasan Rp 500 juta (OP)",
                        Modifier.width(420.dp),
                    )
                    Text("Lampiran tambahan (SPT Masa)", style = MaterialTheme.typography.titleSmall)
                    // Each switch replaces profil with a copy that carries the updated opsi.
                    saklar.forEach { (label, nyala, ubah) ->
                        CommonCompactSwitch(nyala, { profil = profil.copy(opsi = ubah(it)) }, label, Modifier.width(420.dp))
                    }
                    CustomButton("Buat Paket Pajak", isLoading = sibuk, onClick = {
                        scope.launch {
                            // Set inside the coroutine, on the composition side, before the IO
                            // work starts.
                            sibuk = true
                            hasil = ""
                            // A blank or unparsable amount gives 0.0; for example "1.500.000" is
                            // not a valid double and becomes 0.0.
                            val p = profil.copy(omzetAgregat = omzetAgregat.trim().toDoubleOrNull() ?: 0.0)
                            hasil = runCatching {
                                withContext(Dispatchers.IO) {
                                    // A new RepositorySwitcher is made for each run, and both
                                    // dates are trimmed first.
                                    tulisPaketPajak(RepositorySwitcher(), dari.trim(), sampai.trim(), p) {
                                        // For example, the second of seven stages shows "Tahap
                                        // 2/7: <sheet name>".
                                        progres = "Tahap ${it.tahap}/${it.total}: ${it.namaSheet}"
                                    }
                                }
                            }.fold({ "Tersimpan: $it" }, { "Gagal: ${it.message ?: it}" })
                            // Runs after either outcome, because runCatching keeps the failure
                            // from ending the coroutine.
                            sibuk = false
                        }
                    })
                    if (progres.isNotBlank()) Text(progres)
                    if (hasil.isNotBlank()) Text(hasil)
                }
            }
        }
    }
}
