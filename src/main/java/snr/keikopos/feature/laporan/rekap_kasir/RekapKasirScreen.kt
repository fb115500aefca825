/*
 * Shows the daily recap per cashier for a chosen period. `DesktopLayarPeriode` loads rows through
 * `sumberDataKasir::rekapKasir` and passes them to `RekapKasirDesktopGrid`. The grid's two
 * callbacks only set screen state: `onRincian` opens a dialog listing the components, and
 * `onPrint` renders HTML with `rekapKasirHtml` and shows it in `ReportViewer`. `komponenRekap` is
 * the single list of label/value pairs behind both the dialog and the HTML, so the two always show
 * the same components in the same order.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.html_builder.buildReportHtml
import snr.keikopos.feature.laporan.html_builder.escHtml
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.desktop.DesktopLayarPeriode
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.models.RSalesDailyUser
import snr.keikopos.services.ReportViewer

/** Layar Rekap Kasir: rekap harian per kasir per periode, dengan rincian dan cetak per baris. */
class RekapKasirScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The recap row whose detail dialog is open. Null means no dialog.
        var rincian by remember { mutableStateOf<RSalesDailyUser?>(null) }
        // The printable page being shown. Null hides the viewer.
        var html by remember { mutableStateOf<String?>(null) }
        CommonGradientBackground {
            // Positional arguments are the title, the back action, and the loader that receives
            // the period bounds.
            DesktopLayarPeriode("Rekap Kasir", { navigator.pop() }, RepositoryHelper.sumberDataKasir::rekapKasir) {
                RekapKasirDesktopGrid(it, onPrint = { r -> html = rekapKasirHtml(r) }, onRincian = { r -> rincian = r }, modifier = Modifier.fillMaxSize())
            }
        }
        // Declared after the background so it draws over the grid. Both dismissing and "Tutup"
        // reset `rincian` to null, which removes the dialog.
        rincian?.let { r ->
            AlertDialog(
                onDismissRequest = { rincian = null },
                confirmButton = { TextButton(onClick = { rincian = null }) { Text("Tutup") } },
                title = { Text(judulRekap(r)) },
                text = {
                    Column {
                        // Iterates the same fifteen label/value pairs, in the same order, that the
                        // HTML table uses.
                        komponenRekap(r).forEach { (label, nilai) ->
                            Row {
                                // Fixed label and value widths keep the values right-aligned in
                                // one column across all rows.
                                Text(label, Modifier.width(160.dp))
                                Text(formatNumber(nilai), Modifier.width(140.dp), textAlign = TextAlign.End)
                            }
                        }
                    }
                },
            )
        }
        // The viewer's close callback clears `html`. The page it shows is a two-column table in
        // which each label is passed through `escHtml` before being placed in a cell.
        html?.let { ReportViewer(it) { html = null } }
    }
}

/** Komponen rekap satu kasir, berurutan seperti kolom grid. */
fun komponenRekap(r: RSalesDailyUser): List<Pair<String, Double?>> = listOf(
    "Modal" to r.modal,
    "Penjualan" to r.jual,
    "Jual Tunai" to r.jualTunai,
    "Jual Non-Tunai" to r.jualNonTunai,
    "Retur Jual" to r.returJual,
    "Terima Piutang" to r.piutang,
    "Pembelian" to r.beli,
    "Bayar Hutang" to r.hutang,
    "Biaya" to r.biayaOperasional,
    "Kas Masuk" to r.kasMasuk,
    "Kas Keluar" to r.kasKeluar,
    "Tunai" to r.tunai,
    "Non-Tunai" to r.nonTunai,
    "Setoran" to r.setoran,
    "Selisih" to r.selisih,
)

/**
 * Used as both the dialog title and the HTML subtitle. A null user id or date becomes an empty
 * string first.
 */
private fun judulRekap(r: RSalesDailyUser) = "Kasir ${r.userId.orEmpty()} — ${formatDateTimeString(r.tanggal.orEmpty())}"

/** Rekap satu kasir sebagai halaman HTML siap cetak. */
fun rekapKasirHtml(r: RSalesDailyUser): String = buildReportHtml(
    title = "Rekap Kasir",
    subtitle = judulRekap(r),
    tableHtml = komponenRekap(r).joinToString("", "<table><tr><th>Komponen</th><th>Nilai</th></tr>", "</table>") { (label, nilai) ->
        "<tr><td>${escHtml(label)}</td><td class=\"right\">${formatNumber(nilai)}</td></tr>"
    },
)
