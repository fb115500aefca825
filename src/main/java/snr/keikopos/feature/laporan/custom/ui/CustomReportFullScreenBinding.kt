package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/**
 * Host full-screen laporan kustom: menampilkan [CustomReportScreen] di atas
 * latar gradien dan menyediakan konteks navigator untuk tombol kembali.
 */
class CustomReportFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws when no Voyager navigator is in the composition; this screen must be pushed
        // through a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // pop removes this screen only; the underlying screen's state stays as it was.
            CustomReportScreen(onBack = { navigator.pop() })
        }
    }
}
