/*
 * Shows a dialog for resetting an admin password through SetupApi: it loads the admin list once to
 * prefill the username, then sends the trimmed username and new password to SetupApi.reset. On
 * success the same values go to onReset. On failure the error is shown and the controls re-enable.
 * The busy flag disables the fields, both buttons and outside-tap dismissal while a reset runs.
 */
package com.syvirio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syvirio.auth.SetupApi
import kotlinx.coroutines.launch

/**
 * Emergency admin-password reset. It goes through the server's loopback
 * endpoint, so only this device can trigger it.
 */
@Composable
fun ResetAdminDialog(
    /** The server's own URL; the reset always targets this device. */
    baseUrl: String,
    initialUsername: String,
    onCancel: () -> Unit,
    onReset: (username: String, newPassword: String) -> Unit,
) {
    // Coroutines launched here are cancelled when the dialog leaves composition, so an unfinished
    // reset is dropped.
    val scope = rememberCoroutineScope()
    // These states survive recomposition but reset each time the dialog is shown again.
    var admins by remember { mutableStateOf<List<SetupApi.AdminEntry>>(emptyList()) }
    var username by remember { mutableStateOf(initialUsername) }
    var newPassword by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Holds either the list-load failure or the reset failure; null hides the error line.
    var err by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the admin list is fetched once per showing and not on every keystroke.
    LaunchedEffect(Unit) {
        SetupApi.admins(baseUrl)
            .onSuccess {
                admins = it
                // Prefills only a blank field: with initialUsername "" and admins [alice, bob] the
                // field becomes "alice", while a passed or already typed name is kept.
                if (username.isBlank() && it.isNotEmpty()) username = it.first().username
            }
            .onFailure { err = it.message }
    }

    // Outside taps are ignored while busy, so the dialog can't vanish mid-request.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        title = { Text("忘記管理員密碼") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "只有本機 App 能呼叫這個重設（同 Wi-Fi 上的其他人擋在 loopback 之外）。",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = username, onValueChange = { username = it },
                    label = { Text("帳號") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), enabled = !busy,
                )
                // A single admin is not listed; two admins show as "alice, bob" with
                // joinToString's default separator.
                if (admins.size > 1) {
                    Text(
                        "本機其他管理員：" + admins.joinToString { it.username },
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                OutlinedTextField(
                    value = newPassword, onValueChange = { newPassword = it },
                    label = { Text("新密碼") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(), enabled = !busy,
                )
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true; err = null
                    scope.launch {
                        // Trimming both the request and the callback keeps them in agreement. busy
                        // stays true after success, so the controls stay disabled. A failure with
                        // no message falls back to a fixed text.
                        SetupApi.reset(baseUrl, username.trim(), newPassword)
                            .onSuccess { onReset(username.trim(), newPassword) }
                            .onFailure { err = it.message ?: "重設失敗"; busy = false }
                    }
                },
                enabled = !busy && username.isNotBlank() && newPassword.isNotEmpty(),
            ) {
                // The button needs a non-blank username, but a password made only of spaces still
                // counts as filled.
                if (busy) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.height(18.dp))
                else Text("重設")
            }
        },
        dismissButton = { TextButton(onClick = onCancel, enabled = !busy) { Text("取消") } },
    )
}
