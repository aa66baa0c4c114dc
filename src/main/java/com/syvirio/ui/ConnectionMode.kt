/*
 * Defines four connection modes, each carrying labels, a hint and three colours, and turns the
 * chosen mode into the app theme and selector widgets. colorSchemeFor feeds a mode's accent,
 * background and surface into a dark Material scheme, so changing the mode recolours everything
 * drawn under that theme. ModeSelector holds no state: it draws from the selected mode and reports
 * taps through onSelect. The caller stores the new mode, and ConnectionModeSaver lets that choice
 * be kept in saveable state.
 */
package com.syvirio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp


/**
 * 連線模式列舉。每種一套對比色（強調色、背景、表面），切模式時 UI 整套跟著換。
 */
enum class ConnectionMode(
    val label: String,
    val short: String,
    val hint: String,
    val accent: Color,
    val background: Color,
    val surface: Color,
) {
    /**
     * Entry order sets the left-to-right order of the selector segments and the integers
     * ConnectionModeSaver stores.
     */
    AUTO(
        "自動 / 雲端", "雲端", "優先連雲端，連不上自動退區網",
        Color(0xFF3B9EFF), Color(0xFF0C1A2B), Color(0xFF15293F),
    ),
    LAN(
        "區網伺服器", "區網", "搜尋區網內的伺服器（mDNS）",
        Color(0xFF3DD66B), Color(0xFF0B1F12), Color(0xFF14301E),
    ),
    PHONE(
        "手機伺服器", "手機", "這支手機當伺服器（接現有 WiFi）",
        Color(0xFFF6B92B), Color(0xFF241B05), Color(0xFF3A2D0A),
    ),
    PHONE_AP(
        "絕境 · 手機熱點", "絕境", "這支手機當伺服器並開啟熱點",
        Color(0xFFFF5A52), Color(0xFF2A0E0C), Color(0xFF421613),
    ),
}

/**
 * Saves the mode as its ordinal and restores it by indexing entries. For example, PHONE saves as 2
 * and comes back as entries[2]. Reordering or removing entries changes or breaks what an already
 * saved integer maps back to.
 */
val ConnectionModeSaver: Saver<ConnectionMode, Int> = Saver(
    save = { it.ordinal },
    restore = { ConnectionMode.entries[it] },
)

/** 依模式產生整個 App 的深色色系，讓模式切換時配色跟著變。 */
fun colorSchemeFor(mode: ConnectionMode): ColorScheme = darkColorScheme(
    primary = mode.accent,
    onPrimary = Color(0xFF06121E),
    secondary = mode.accent,
    onSecondary = Color(0xFF06121E),
    background = mode.background,
    onBackground = Color(0xFFEAF1F8),
    surface = mode.surface,
    onSurface = Color(0xFFEAF1F8),
    surfaceVariant = mode.surface,
    onSurfaceVariant = Color(0xFFAFC0D0),
    error = Color(0xFFFF6B6B),
    onError = Color(0xFF06121E),
)

/** 模式選擇器：三箇中選一。 */
@Composable
fun ModeSelector(
    selected: ConnectionMode,
    onSelect: (ConnectionMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Text(
            "連線模式",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Draws one equal-width segment per entry. The selected one is filled with its own
            // accent and gets a bold dark label, while the others stay transparent on the surface.
            ConnectionMode.entries.forEach { m ->
                val active = m == selected
                // clickable comes before padding, so the 12 dp vertical padding is part of the
                // tappable area.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (active) m.accent else Color.Transparent)
                        .clickable { onSelect(m) }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        m.short,
                        color = if (active) Color(0xFF06121E) else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The hint follows the selected mode, not the tapped one, so it updates only after the
        // caller passes the new selection back in.
        Text(
            selected.hint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** 小標籤：顯示目前模式。 */
@Composable
fun ModeBadge(mode: ConnectionMode, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Shows a 10 dp dot in the mode's accent colour, followed by the short name.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(mode.accent),
        )
        Spacer(Modifier.width(6.dp))
        Text(mode.short, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium)
    }
}
