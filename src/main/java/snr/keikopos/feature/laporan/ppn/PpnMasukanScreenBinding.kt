/*
 * Voyager screen that draws the shared PPN report composable in its MASUKAN mode over the common
 * gradient background; pressing back pops this screen off the navigator stack.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class PpnMasukanScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // The back lambda is remembered per navigator, so recomposition reuses one instance.
            PpnReportScreen(
                type = PpnReportType.MASUKAN,
                onBackClick = remember(navigator) { { navigator.pop() } },
            )
        }
    }
}
