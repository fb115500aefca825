/*
 * Starts the desktop program: one 1280×800 window titled KeikoPOS, which ends the application when
 * closed. Inside the app theme, a navigator shows the report screen first.
 */
package snr.keikopos

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.laporan.LaporanScreen
import snr.keikopos.theme.KeikoTheme

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "KeikoPOS", state = rememberWindowState(size = DpSize(1280.dp, 800.dp))) {
        KeikoTheme { Navigator(LaporanScreen()) }
    }
}
