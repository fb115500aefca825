/*
 * Shows cashier discount overrides for a chosen period. DesktopLayarPeriode gets the title, a back
 * action that pops the navigator, and the diskonOverride data function. The data it loads goes to
 * DiskonOverrideDesktopGrid filling the screen.
 */
package snr.keikopos.feature.laporan.diskoverride

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.desktop.DesktopLayarPeriode

/** Layar Diskon Override: perubahan harga/diskon di kasir per periode. */
class DiskonOverrideScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            // The function reference is passed, not called, so the period layout decides when to
            // load.
            DesktopLayarPeriode("Diskon Override", { navigator.pop() }, RepositoryHelper.sumberDataKasir::diskonOverride) {
                DiskonOverrideDesktopGrid(it, Modifier.fillMaxSize())
            }
        }
    }
}
