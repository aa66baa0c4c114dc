/*
 * Shows the channel list header: a title row with a badge for the current connection mode, and
 * below it a small muted line with the user's callsign from the welcome message. The callsign line
 * falls back to the user id.
 */
package com.syvirio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvirio.signaling.Welcome

@Composable
fun ChannelListHeader(
    welcome: Welcome,
    mode: ConnectionMode,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("頻道")
            Spacer(Modifier.width(12.dp))
            ModeBadge(mode)
        }
        // Prefer the callsign, fall back to the user id when it is blank.
        val callsign = when {
            // The !! cannot fail here, because isNullOrBlank on the safe-call chain returned
            // false, which means identity was non-null; the user_id branch relies on the same
            // check.
            !welcome.identity?.callsign.isNullOrBlank() -> welcome.identity!!.callsign
            !welcome.identity?.user_id.isNullOrBlank() -> welcome.identity!!.user_id
            else -> null
        }
        // If identity is null or both fields are blank, the line is left out rather than drawn
        // empty.
        if (callsign != null) {
            Text(
                "呼號：$callsign",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline
            )
        }
    }
}
