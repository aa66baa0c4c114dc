/*
 * Renders a one-line padded text label for a channel, colored for a primary-container background.
 */
package com.syvirio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvirio.signaling.ChannelInfo

class ChannelBattleLabel(
    private val ch: ChannelInfo
) {
    @Composable
    operator fun invoke() {
        // Shows a fixed prefix plus the channel name, or the id when the name is blank, so a name
        // of "  " with id "c7" shows "c7".
        Text(
            text = "● 作戰：" + if (ch.name.isBlank()) ch.id else ch.name,
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 6.dp
            ),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
