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
 * App 連線模式。切換模式會改變整個 UI 的色系（配色隨模式變化）。
 *
 *  - WIFI_ROUTER：帶 WiFi router 圈用的區網版本（重現、也是功能最完整）。
 *  - HOTSPOT：單手機開熱點圈用的版本。
 *  - INTERNET：兩台手機不共 WiFi、走 AirDroid 網際網路。免費穿網有上限，僅展示用途。
 */
enum class ConnectionMode(
    val label: String,
    val short: String,
    val hint: String,
    val accent: Color,
    val surface: Color,
    val background: Color,
    val description: String,
) {
    /**
     * accent becomes the theme's primary and secondary, surface also fills surfaceVariant, and
     * background fills the window behind content.
     */
    WIFI_ROUTER(
        label = "WiFi router 模式",
        short = "WiFi 區網",
        hint = "帶 WiFi router 圈 · 通訊穩定",
        accent = Color(0xFF4CAF50),     // 綠
        surface = Color(0xFF16201A),
        background = Color(0xFF0A0E0B),
        description = "手機透過 WiFi router 互連。\n行為等同原本的離線對講機，\n功能最完整、最穩定。",
    ),
    HOTSPOT(
        label = "開熱點模式",
        short = "熱點",
        hint = "單手機開熱點圈 · 最迷你",
        accent = Color(0xFFFF9800),     // 橘
        surface = Color(0xFF211A10),
        background = Color(0xFF0E0B0A),
        description = "一支手機開熱點，另一支連上去。\n不需路由器，帶著就能用。",
    ),
    INTERNET(
        label = "網際網路模式",
        short = "網際網路",
        hint = "不共 WiFi · 需 AirDroid（展示）",
        accent = Color(0xFF42A5F5),     // 藍
        surface = Color(0xFF101A24),
        background = Color(0xFF070B10),
        description = "兩台手機不同 WiFi / 不同網段，\n透過 AirDroid 穿過網際網路。\n免費穿網昇天有流量與頻寬上限，\n僅供展示用途。",
    ),
}

/**
 * Saves only the ordinal, so reordering, inserting or removing entries changes which mode a saved
 * state restores to, and an index past the end makes restore throw.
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
    // Stateless: clicks only call onSelect, and nothing changes on screen until the caller passes
    // back a new selected value.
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
            // Buttons follow declaration order left to right, the same order the saver relies on.
            ConnectionMode.entries.forEach { m ->
                val active = m == selected
                // Equal weights give each mode an equal share of the row, a third each with three
                // modes.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (active) m.accent else Color.Transparent)
                        .clickable { onSelect(m) }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected label uses the same dark color as onPrimary so it stays
                    // readable on the accent fill.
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
        // The hint always describes the selected mode, not the one just tapped.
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
        // A 10 dp dot clipped to a circle, filled with the mode's accent color.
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
