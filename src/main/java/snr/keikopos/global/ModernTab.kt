package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Satu tab: [key] dikirim ke onTabSelected, [label] yang tampil. */
data class ModernTabItem(val key: String, val label: String)

/** Tab bergaya segmen; [fillWidth] membagi lebar rata ke semua tab. */
@Composable
fun ModernTab(
    tabs: List<ModernTabItem>,
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = false,
) {
    val cs = MaterialTheme.colorScheme
    val bentuk = RoundedCornerShape(CommonUiDimens.cornerMd)
    /**
     * The track's padding and the gap between tabs are both spacingXs, so the active pill sits
     * evenly inset.
     */
    Row(
        modifier.clip(bentuk).background(cs.surfaceVariant).padding(CommonUiDimens.spacingXs),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
    ) {
        // A tab is active by key match, so duplicate keys highlight together and a selectedTab
        // matching no key leaves all tabs plain.
        tabs.forEach { tab ->
            val aktif = tab.key == selectedTab
            // Only with fillWidth do tabs share the width; otherwise each takes its text width,
            // and maxLines = 1 keeps labels on one line.
            Box(
                (if (fillWidth) Modifier.weight(1f) else Modifier)
                    .clip(bentuk)
                    .background(if (aktif) cs.primary else Color.Transparent)
                    .clickable { onTabSelected(tab.key) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tab.label,
                    color = if (aktif) cs.onPrimary else cs.onSurfaceVariant,
                    fontWeight = if (aktif) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
        }
    }
}
