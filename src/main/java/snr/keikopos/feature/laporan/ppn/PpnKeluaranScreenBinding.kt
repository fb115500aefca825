/*
 * Voyager screen that draws the shared PPN report composable in its KELUARAN mode over the common
 * gradient background; pressing back pops this screen off the navigator stack.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class PpnKeluaranScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws if no Voyager navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // The back lambda is remembered per navigator, so recomposition reuses one instance.
            PpnReportScreen(
                type = PpnReportType.KELUARAN,
                onBackClick = remember(navigator) { { navigator.pop() } },
            )
        }
    }
}
