package snr.keikopos.global

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Jarak dan sudut bersama untuk layar umum. */
object CommonUiDimens {
    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 16.dp
    val cornerMd = 8.dp
}

/** Ukuran padat untuk tampilan desktop (grid dan kontrol kecil). */
object DesktopMetrics {
    /**
     * Horizontal padding for every grid cell (header, body and total), so their columns stay
     * aligned.
     */
    val cellPadX = 8.dp
    val chkGap = 6.dp
    val fsUi = 13.sp
    val fsLabel = 11.sp
    val fsGrid = 12.sp
    val ctlHSm = 28.dp
}
