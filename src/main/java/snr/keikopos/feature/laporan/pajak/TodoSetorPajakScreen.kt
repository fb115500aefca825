/*
 * Lets the user pick a tax month, load the tax obligations for it and record a payment against one
 * of them. The month, the year and the profile switches are screen state. muat reads the
 * obligations and KAS accounts into state, and each card opens DialogSetor by setting dipilih.
 * Saving goes through simpanSetoranPajak, then clears dipilih and reloads so the paid amounts
 * refresh. Changes to the month or the switches take effect only when the list is loaded again.
 */
package snr.keikopos.feature.laporan.pajak

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import java.time.LocalDate
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.shared.repository.RepositorySwitcher

/** Todo Setor Pajak: kewajiban per jenis pajak sebulan, setorannya, dan pencatatan setoran baru. */
class TodoSetorPajakScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Kept across recompositions, so one switcher serves every load.
        val switcher = remember { RepositorySwitcher() }
        // Defaults to the previous month; for example, on 2024-01-10 it starts at December 2023.
        val lalu = LocalDate.now().minusMonths(1)
        var bulan by remember { mutableStateOf(lalu.monthValue) }
        var tahun by remember { mutableStateOf(lalu.year.toString()) }
        var profil by remember { mutableStateOf(ProfilPajak()) }
        var baris by remember { mutableStateOf(emptyList<BarisKewajibanLayar>()) }
        var kasBank by remember { mutableStateOf(emptyList<AkunEntity>()) }
        var dipilih by remember { mutableStateOf<BarisKewajibanLayar?>(null) }
        var pesan by remember { mutableStateOf("") }
        var sibuk by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // Recomputed on every recomposition. It is null when the year text is not an integer,
        // which blocks loading and hides the dialog.
        val masa = tahun.trim().toIntOrNull()?.let { PeriodeSetor(bulan, it) }

        suspend fun muat() {
            if (masa == null) { pesan = "Tahun tidak valid"; return }
            sibuk = true
            // Both loads share one runCatching. On failure the earlier rows stay and only the
            // message changes, and sibuk is reset in either case.
            runCatching { muatKewajibanPajak(switcher, masa, profil) to muatAkunKasBank(switcher) }
                .onSuccess { (b, k) -> baris = b; kasBank = k; pesan = "" }
                .onFailure { pesan = "Gagal memuat: ${it.message ?: it}" }
            sibuk = false
        }
        // Loads once on first composition; later loads come only from the button or after a save.
        LaunchedEffect(Unit) { muat() }

        CommonGradientBackground {
            Column(Modifier.fillMaxSize()) {
                CommonTopAppBar("Todo Setor Pajak", masa?.label.orEmpty(), onBackClick = { navigator.pop() })
                Row(
                    Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CustomExposedDropdown(
                        value = bulan.toString(), label = "Bulan", options = AturanSetorPajak.DAFTAR_BULAN,
                        optionValues = (1..12).map { it.toString() }, onValueChange = { bulan = it.toInt() },
                        modifier = Modifier.width(180.dp),
                    )
                    CustomInput(tahun, { tahun = it }, "Tahun", Modifier.width(110.dp))
                    // Only changes the profile used by the next load.
                    CommonCompactSwitch(profil.pkp, { profil = profil.copy(pkp = it) }, "PKP", Modifier.width(120.dp))
                    // The switch shows profil.finalUmkm but writes metodePph: on selects
                    // FINAL_UMKM and off selects PEMBUKUAN.
                    CommonCompactSwitch(
                        profil.finalUmkm,
                        { profil = profil.copy(metodePph = if (it) MetodePph.FINAL_UMKM else MetodePph.PEMBUKUAN) },
                        "PPh Final UMKM", Modifier.width(200.dp),
                    )
                    CustomButton("Tampilkan", { scope.launch { muat() } }, isLoading = sibuk)
                }
                if (pesan.isNotBlank()) Text(pesan, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
                LazyColumn(Modifier.weight(1f).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each card's button selects its row, which opens the dialog.
                    items(baris) { b -> KartuKewajiban(b) { dipilih = b } }
                }
            }
        }
        // Copied to a local so that the null check holds for the dialog call.
        val pilihan = dipilih
        if (pilihan != null && masa != null) {
            // An exception from simpanSetoranPajak skips the closing and reloading and reaches the
            // dialog, which shows its message.
            DialogSetor(pilihan, masa, kasBank, onTutup = { dipilih = null }) { jumlah, ntpn, akun, tanggal ->
                simpanSetoranPajak(pilihan, masa, jumlah, ntpn, akun, tanggal)
                dipilih = null
                scope.launch { muat() }
            }
        }
    }
}

/**
 * Shows one obligation card: the type and status, the amounts with due dates, and the account, in
 * red when it is missing from the chart of accounts. It also shows an optional note and a button
 * that calls onSetor.
 */
@Composable
private fun KartuKewajiban(b: BarisKewajibanLayar, onSetor: () -> Unit) {
    val r = b.ringkas
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${r.jenis.label} — ${r.status}", fontWeight = FontWeight.Bold)
                Text(
                    "Kewajiban ${formatReportNumber(r.kewajiban)} · Disetor ${formatReportNumber(r.disetor)} · " +
                        "Sisa ${formatReportNumber(r.sisa)} · Setor s.d. ${r.jatuhTempoSetor} · Lapor s.d. ${r.jatuhTempoLapor}",
                )
                Text(
                    "Akun ${b.kodeAkun} ${b.namaAkun}" + if (b.akunAda) "" else " (tidak ada di bagan akun)",
                    color = if (b.akunAda) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                )
                if (r.catatan.isNotBlank()) Text(r.catatan, style = MaterialTheme.typography.bodySmall)
            }
            CustomOutlinedButton("Catat Setoran", onSetor)
        }
    }
}

/** Isian setoran: NTPN, jumlah (bawaan sisa), tanggal, akun kas/bank. */
@Composable
private fun DialogSetor(
    b: BarisKewajibanLayar,
    masa: PeriodeSetor,
    kasBank: List<AkunEntity>,
    onTutup: () -> Unit,
    onSimpan: suspend (Double, String, AkunEntity, String) -> Unit,
) {
    // The default date is today, capped at masa.berikutnya().akhirBulan. The cap compares strings,
    // which orders correctly only for ISO dates of the same form.
    val akhirTempo = masa.berikutnya().akhirBulan
    var ntpn by remember { mutableStateOf("") }
    // The remaining amount is shown without a trailing fraction or exponent, so 1500000.0 becomes
    // "1500000".
    var jumlah by remember { mutableStateOf(b.ringkas.sisa.toBigDecimal().stripTrailingZeros().toPlainString()) }
    var tanggal by remember { mutableStateOf(minOf(LocalDate.now().toString(), akhirTempo)) }
    // The first KAS account is preselected. With none, the choice is empty and saving reports a
    // missing account.
    var akun by remember { mutableStateOf(kasBank.firstOrNull()?.kodeAkun.orEmpty()) }
    var pesan by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onTutup,
        title = { Text("Setor ${b.ringkas.jenis.label} ${masa.label}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // NTPN is passed on as typed, without any check.
                CustomInput(ntpn, { ntpn = it }, "NTPN")
                CustomInput(jumlah, { jumlah = it }, "Jumlah")
                CustomDateInput(tanggal, { tanggal = it }, "Tanggal setor")
                CustomExposedDropdown(
                    value = akun, label = "Kas / Bank",
                    options = kasBank.map { "${it.kodeAkun} - ${it.nama.orEmpty()}" }, optionValues = kasBank.map { it.kodeAkun },
                    onValueChange = { akun = it },
                )
                if (kasBank.isEmpty()) Text("Belum ada akun kas/bank (tipe KAS) di bagan akun", color = MaterialTheme.colorScheme.error)
                if (pesan.isNotBlank()) Text(pesan, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val nilai = jumlah.trim().replace(",", ".").toDoubleOrNull()
                val kb = kasBank.firstOrNull { it.kodeAkun == akun }
                when {
                    // The checks run in order and only the first failure is shown.
                    nilai == null -> pesan = "Jumlah tidak valid"
                    runCatching { LocalDate.parse(tanggal.trim()) }.isFailure -> pesan = "Tanggal tidak valid"
                    kb == null -> pesan = "Pilih akun kas/bank"
                    else -> scope.launch {
                        // On failure the message is shown and the dialog stays open; on success
                        // the callback clears dipilih, which closes it.
                        runCatching { onSimpan(nilai, ntpn, kb, tanggal.trim()) }.onFailure { pesan = it.message ?: it.toString() }
                    }
                }
            }) { Text("Simpan") }
        },
        dismissButton = { TextButton(onClick = onTutup) { Text("Batal") } },
    )
}
