package snr.keikopos.global

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Label kecil berbentuk pil: latar tint pudar, teks berwarna [tint], tooltip opsional. */
@Composable
fun BadgeBox(text: String, tint: Color, tooltip: String? = null) {
    DenganTooltip(tooltip) {
        Surface(shape = RoundedCornerShape(50), color = tint.copy(alpha = 0.15f), contentColor = tint) {
            Text(
                text,
                Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/** Tingkat pesan toast; menentukan warna [CustomToastSnackbar]. */
enum class ToastLevel { Info, Success, Warning, Danger }

/** Snackbar berwarna sesuai [level]. */
@Composable
fun CustomToastSnackbar(data: SnackbarData, level: ToastLevel) {
    val cs = MaterialTheme.colorScheme
    val (latar, teks) = when (level) {
        ToastLevel.Info -> cs.inverseSurface to cs.inverseOnSurface
        ToastLevel.Success -> Color(0xFF2E7D32) to Color.White
        ToastLevel.Warning -> Color(0xFFF9A825) to Color.Black
        ToastLevel.Danger -> cs.error to cs.onError
    }
    Snackbar(data, containerColor = latar, contentColor = teks, actionColor = teks)
}
