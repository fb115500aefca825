package snr.keikopos.global

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.theme.KeikoTheme

/** Latar penuh bergradasi lembut dari primaryContainer ke background. */
@Composable
fun CommonGradientBackground(content: @Composable () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(lerp(cs.background, cs.primaryContainer, 0.35f), cs.background))
        )
    ) { content() }
}

/** Top bar dengan tombol kembali, judul dan subjudul (subjudul kosong tidak ditampilkan). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonTopAppBar(title: String, subtitle: String = "", onBackClick: () -> Unit) {
    TopAppBar(
        title = {
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
        },
    )
}

/** Kartu permukaan berbingkai tipis. */
@Composable
fun CommonSurfaceCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(CommonUiDimens.cornerMd),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(1.dp, KeikoTheme.extraColors.surfaceBorder),
        content = content,
    )
}

/** Keadaan ukuran jendela aplikasi. */
object AppViewportState {
    private val BATAS_LEBAR = 840.dp

    /** true bila lebar jendela >= 840 dp; ikut berubah saat jendela diubah ukurannya. */
    @Composable
    fun isWideScreenState(): State<Boolean> {
        val info = LocalWindowInfo.current
        val density = LocalDensity.current
        return remember(info, density) {
            derivedStateOf { with(density) { info.containerSize.width.toDp() } >= BATAS_LEBAR }
        }
    }
}
