/*
 * Renders a modal form that creates the server's first administrator and, on success, passes a
 * token and scope string to the caller. Each field lives in remembered Compose state. Submitting
 * launches a coroutine that calls ConfigProgramsService.adminBootstrapAdmin and reads its
 * JSON-style reply through NetworkContract.Bootstrap keys. A single busy flag locks the buttons,
 * the fields and outside dismissal until the reply arrives.
 */
package com.syvirio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * First-run setup dialog: collects the first admin username/password plus an
 * optional callsign/org name and hands the resulting credentials back via
 * [onReady]. Dismissal is blocked while a request is in flight.
 */
@Composable
fun SetupWizardDialog(
    baseUrl: String,
    onCancel: () -> Unit,
    onReady: (String, String) -> Unit
) {
    // The launched request runs in this composition-bound scope, so it is cancelled if the dialog
    // leaves composition before the server answers.
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var callsign by remember { mutableStateOf("") }
    var orgName by remember { mutableStateOf("") }
    // Defaults to checked and is forwarded unchanged as seedEmergencyChannel.
    var seedEmergency by remember { mutableStateOf(true) }
    // Set to true before the coroutine starts and cleared only on failure paths, so after a
    // successful onReady the dialog stays locked until the caller removes it.
    var busy by remember { mutableStateOf(false) }
    // Cleared on every submit so a stale message never sits beside a new attempt.
    var err by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = {
            TextButton(
                enabled = !busy && username.trim().isNotEmpty() && password.isNotEmpty(),
                onClick = {
                    busy = true
                    err = null
                    scope.launch {
                        // The username goes out as typed. The trim in the enable check only stops
                        // whitespace-only names from enabling the button.
                        val j = ConfigProgramsService.adminBootstrapAdmin(
                            baseUrl = baseUrl,
                            username = username,
                            password = password,
                            callsign = callsign,
                            orgName = orgName,
                            seedEmergencyChannel = seedEmergency
                        )
                        // Comparing with true sends a null reply, a missing ok key and ok=false
                        // all to the error branch.
                        if (j?.optBoolean(NetworkContract.Bootstrap.KEY_OK) == true) {
                            // optString yields an empty string when the key is absent, so the
                            // check below also catches a reply without a token.
                            val dirToken = j.optString(NetworkContract.Bootstrap.KEY_TOKEN)
                            // A missing scope falls back to "*". For example, a reply of ok=true
                            // with token "abc" and no scope calls onReady("abc", "*").
                            if (dirToken.isNotEmpty()) onReady(dirToken, j.optString(NetworkContract.Bootstrap.KEY_SCOPE, "*"))
                            else { busy = false; err = "伺服器沒有回傳登入憑證。" }
                        } else {
                            busy = false
                            // A null reply passes null to friendlyBootstrapError, while a reply
                            // without an error key passes an empty string.
                            err = friendlyBootstrapError(j?.optString(NetworkContract.Bootstrap.KEY_ERR))
                        }
                    }
                }
            ) { if (busy) CircularProgressIndicator(modifier = Modifier.size(16.dp)) else Text("建立管理員並登入") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onCancel) { Text("取消") } },
        title = { Text("首次設定：建立伺服器管理員") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "這台手機是新開的 server。先建立管理員帳號 — 設定完成前，其他人即使連到同個 Wi-Fi 也無法登入這台 server。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline
                )
                OutlinedTextField(
                    value = username, onValueChange = { username = it },
                    label = { Text("管理員帳號") }, singleLine = true, enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                )
                // The mask changes only how the text is drawn. The password state still holds the
                // plain text that is sent.
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    label = { Text("管理員密碼（至少 8 字元）") }, singleLine = true, enabled = !busy,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = callsign, onValueChange = { callsign = it },
                    label = { Text("管理員呼號（選填，預設同帳號）") }, singleLine = true, enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = orgName, onValueChange = { orgName = it },
                    label = { Text("組織/單位名稱（選填）") }, singleLine = true, enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while busy, like the text fields, so the submitted values cannot
                    // change during the request.
                    Checkbox(checked = seedEmergency, onCheckedChange = { seedEmergency = it }, enabled = !busy)
                    Text("啟用 🚨 站台緊急通報頻道（強制守聽）", style = MaterialTheme.typography.bodySmall)
                }
                // The message appears only while err is non-null, beneath all the inputs.
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}
