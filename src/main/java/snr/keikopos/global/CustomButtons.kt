package snr.keikopos.global

import androidx.compose.foundation.BasicTooltipBox
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberBasicTooltipState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Membungkus [content] dengan tooltip saat kursor di atasnya (tanpa tooltip bila [teks] kosong).
 * [modifier] dipasang di pembungkus dan batas minimumnya diteruskan ke isi, jadi weight/fillMaxWidth tetap berlaku.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DenganTooltip(teks: String?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    if (teks.isNullOrBlank()) {
        Box(modifier, propagateMinConstraints = true) { content() }
        return
    }
    BasicTooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = {
            Surface(
                shape = MaterialTheme.shapes.extraSmall,
                color = MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface,
            ) { Text(teks, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall) }
        },
        state = rememberBasicTooltipState(isPersistent = false),
        modifier = modifier,
        propagateMinConstraints = true,
        content = content,
    )
}

/** Tombol utama; [isLoading] menampilkan spinner dan menonaktifkan tombol. */
@Composable
fun CustomButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    tooltipText: String? = null,
) {
    DenganTooltip(tooltipText, modifier) {
        Button(onClick = onClick, enabled = enabled && !isLoading) {
            if (isLoading) {
                CircularProgressIndicator(Modifier.size(16.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(text, maxLines = 1)
        }
    }
}

/** Tombol bergaris untuk aksi sekunder. */
@Composable
fun CustomOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tooltipText: String? = null,
) {
    DenganTooltip(tooltipText, modifier) {
        OutlinedButton(onClick = onClick, enabled = enabled) { Text(text, maxLines = 1) }
    }
}

/** Tombol ikon bulat seukuran [sizeDp] dengan tooltip opsional. */
@Composable
fun CustomIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    contentDescription: String? = null,
    tooltip: String? = null,
    tint: Color = LocalContentColor.current,
    enabled: Boolean = true,
    sizeDp: Dp = 40.dp,
) {
    DenganTooltip(tooltip) {
        Box(
            Modifier.size(sizeDp).clip(CircleShape).clickable(enabled = enabled, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription, Modifier.size(sizeDp * 0.6f), tint = if (enabled) tint else tint.copy(alpha = 0.38f))
        }
    }
}
