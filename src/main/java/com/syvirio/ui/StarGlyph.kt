/*
 * Draws a star as text, filled with a fixed opaque color when starred and hollow in the theme's
 * outline color otherwise.
 */
package com.syvirio.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun StarGlyph(starred: Boolean) {
    Text(
        text = if (starred) "★" else "☆",
        style = MaterialTheme.typography.titleMedium,
        color = if (starred) Color(0xFFFBBF24) else MaterialTheme.colorScheme.outline,
    )
}
