package snr.keikopos.feature.laporan.voidlog

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.desktop.DesktopLayarPeriode

/** Layar Void Log: catatan pembatalan per periode. */
class VoidLogScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            DesktopLayarPeriode("Void Log", { navigator.pop() }, RepositoryHelper.sumberDataKasir::voidLog) {
                VoidLogDesktopGrid(it, Modifier.fillMaxSize())
            }
        }
    }
}
