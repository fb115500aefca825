package snr.keikopos.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Warna tambahan di luar colorScheme Material 3. */
@Immutable
data class KeikoExtraColors(val surfaceBorder: Color)

/**
 * This default is used only outside KeikoTheme. Inside it, the provided value follows
 * colorScheme.outlineVariant.
 */
private val LocalKeikoExtraColors = staticCompositionLocalOf { KeikoExtraColors(surfaceBorder = Color(0xFFCAC4D0)) }

/** Tema aplikasi: MaterialTheme ditambah [KeikoTheme.extraColors]. */
@Composable
fun KeikoTheme(content: @Composable () -> Unit) {
    MaterialTheme {
        // Built inside MaterialTheme so that it reads that theme's colorScheme, not the default
        // one.
        val extra = KeikoExtraColors(surfaceBorder = MaterialTheme.colorScheme.outlineVariant)
        CompositionLocalProvider(LocalKeikoExtraColors provides extra, content = content)
    }
}

/** Akses warna tambahan tema, dibaca di dalam composable seperti MaterialTheme. */
object KeikoTheme {
    val extraColors: KeikoExtraColors
        @Composable get() = LocalKeikoExtraColors.current
}
