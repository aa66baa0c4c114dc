/*
 * Places the channel list's top bar buttons into the caller's row: a console link for admins only,
 * an optional my-channels entry, two buttons that raise caller-owned dialog flags, and logout. The
 * flags are only ever set to true here; nothing in this function resets them.
 */
package com.syvirio.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syvirio.auth.AuthService

@Composable
fun RowScope.ChannelListTopBarActions(
    isAdmin: Boolean,
    serverUrl: String,
    context: Context,
    canManageMyChannels: Boolean,
    onManageMyChannels: () -> Unit,
    onLogout: () -> Unit,
    showJoinByCode: MutableState<Boolean>,
    showQr: MutableState<Boolean>,
) {
    if (isAdmin) {
        // Keyed on serverUrl and context, so a change to either rebuilds the lambda instead of
        // keeping old values.
        val onBackConsole: () -> Unit = remember(serverUrl, context) {
            {
                val base = AuthService.httpBaseFromSignal(serverUrl)
                // FLAG_ACTIVITY_NEW_TASK lets the browser launch work even when context is not an
                // Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("$base/console"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        TextButton(onClick = onBackConsole) { Text("後台") }
    }
    if (canManageMyChannels) {
        TextButton(onClick = onManageMyChannels) { Text("我管的頻道") }
    }
    // With no keys, this lambda is kept across recompositions and writes to the MutableState
    // passed on first composition.
    val onShowJoinByCode: () -> Unit = remember { { showJoinByCode.value = true } }
    TextButton(onClick = onShowJoinByCode) { Text("邀請碼") }
    val onShowQr: () -> Unit = remember { { showQr.value = true } }
    TextButton(onClick = onShowQr) { Text("QR") }
    TextButton(onClick = onLogout) { Text("登出") }
}
