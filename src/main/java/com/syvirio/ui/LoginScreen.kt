package com.syvirio.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.syvirio.auth.AuthService
import com.syvirio.server.HotspotState
import com.syvirio.server.wifiQrPayload
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.Role
import com.syvirio.signaling.ServerDiscovery
import com.syvirio.signaling.SessionController
import kotlinx.coroutines.launch

/** 本機伺服器的 loopback 位址（首次設定與管理員密碼重設只接受本機呼叫）。 */
internal const val PHONE_LOOPBACK = "https://127.0.0.1:8443"

/**
 * 登入畫面：上方是連線模式與「快速連線」（[loginScreenConnect]），下方是手動輸入的伺服器、
 * 站台、身分與四種登入方式；[state] 顯示連線中或失敗原因。
 */
@Composable
fun LoginScreen(
    state: SessionController.State,
    defaultDeviceId: String,
    mode: ConnectionMode,
    onModeChange: (ConnectionMode) -> Unit,
    onLogin: (Credentials) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saved = remember { LoginPrefs.load(context) }
    val url = remember { mutableStateOf(saved.url) }
    val siteId = remember { mutableStateOf(saved.siteId) }
    val userId = remember { mutableStateOf(saved.userId) }
    val role = remember { mutableStateOf(saved.role) }
    val deviceId = remember { mutableStateOf(defaultDeviceId) }
    val authMode = remember { mutableStateOf(AuthMode.ACCOUNT) }
    val password = remember { mutableStateOf("") }
    val inviteCode = remember { mutableStateOf("") }
    val inviteUser = remember { mutableStateOf("") }
    val invitePass = remember { mutableStateOf("") }
    val inviteCallsign = remember { mutableStateOf("") }
    val guestCode = remember { mutableStateOf("") }
    val guestCallsign = remember { mutableStateOf("") }
    val quickMsg = remember { mutableStateOf("") }
    val quickBusy = remember { mutableStateOf(false) }
    val pendingSetup = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val showHotspot = remember { mutableStateOf(false) }
    val showReset = remember { mutableStateOf(false) }
    val discovery = remember { ServerDiscovery(context) }
    val locationPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) quickMsg.value = "已允許 — 請再按一次快速連線"
    }
    // A cancelled scan has no contents and leaves the address as it was.
    val scan = rememberLauncherForActivityResult(ScanContract()) { r -> r.contents?.let { url.value = it.trim() } }

    fun connect(block: suspend () -> Unit) {
        quickBusy.value = true
        scope.launch { block() }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("SyviRio 對講", style = MaterialTheme.typography.headlineSmall)
            ModeSelector(mode, onModeChange)
            Button(
                onClick = {
                    connect {
                        loginScreenConnect(mode, discovery, context, locationPerm, quickMsg, role.value, onLogin, url, siteId,
                            quickBusy, userId, authMode, password, inviteCode, inviteUser, invitePass, inviteCallsign,
                            guestCode, guestCallsign, deviceId, pendingSetup, showHotspot)
                    }
                },
                enabled = !quickBusy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("快速連線（${mode.short}）") }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (quickBusy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                if (quickMsg.value.isNotEmpty()) Text(quickMsg.value, style = MaterialTheme.typography.bodySmall)
            }
            if (showHotspot.value) HotspotPanel()
            if (mode == ConnectionMode.PHONE || mode == ConnectionMode.PHONE_AP) {
                TextButton(onClick = { showReset.value = true }) { Text("忘記管理員密碼") }
            }
            HorizontalDivider()

            Text("手動連線", style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(url, "伺服器位址（wss://…/signal）", Modifier.weight(1f))
                OutlinedButton(onClick = {
                    scan.launch(ScanOptions().setCaptureActivity(CancellableCaptureActivity::class.java)
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("掃描伺服器 QR").setBeepEnabled(false))
                }) { Text("掃描") }
            }
            Field(siteId, "站台")
            Field(userId, "使用者 ID")
            Choices(Role.entries, role.value, { it.label }) { role.value = it }
            Field(deviceId, "裝置 ID")
            Choices(AuthMode.entries, authMode.value, ::authModeLabel) { authMode.value = it }
            when (authMode.value) {
                AuthMode.ACCOUNT -> Field(password, "密碼", secret = true)
                AuthMode.INVITE -> {
                    Field(inviteCode, "邀請碼"); Field(inviteUser, "新帳號")
                    Field(invitePass, "新密碼", secret = true); Field(inviteCallsign, "呼號")
                }
                AuthMode.GUEST_PASS -> { Field(guestCode, "訪客通行證"); Field(guestCallsign, "呼號") }
                AuthMode.GUEST -> Field(guestCallsign, "呼號")
            }
            Button(
                onClick = {
                    connect {
                        connectWith(role.value, context, onLogin, url, siteId, quickBusy, userId, authMode, password, quickMsg,
                            inviteCode, inviteUser, invitePass, inviteCallsign, guestCode, guestCallsign, deviceId,
                            url.value.trim(), siteId.value.trim())
                    }
                },
                enabled = !quickBusy.value && url.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("連線") }
            when (state) {
                SessionController.State.Connecting -> Text("連線中…", color = MaterialTheme.colorScheme.primary)
                is SessionController.State.Failed -> Text("連線失敗：${state.reason}", color = MaterialTheme.colorScheme.error)
                else -> Unit
            }
        }
    }

    pendingSetup.value?.let { (addr, signalUrl, site) ->
        SetupWizardDialog(
            baseUrl = addr,
            onCancel = { pendingSetup.value = null },
            onReady = { token, _ ->
                pendingSetup.value = null
                val creds = Credentials(signalUrl, userId.value.trim(), deviceId.value.trim(), site, role.value, token)
                LoginPrefs.save(context, creds)
                onLogin(creds)
            },
        )
    }
    if (showReset.value) {
        ResetAdminDialog(
            baseUrl = PHONE_LOOPBACK,
            initialUsername = saved.phoneAdminUsername,
            onCancel = { showReset.value = false },
            onReset = { username, newPassword ->
                LoginPrefs.savePhoneAdminUsername(context, username)
                authMode.value = AuthMode.ACCOUNT
                userId.value = username
                password.value = newPassword
                showReset.value = false
                quickMsg.value = "已重設「$username」的密碼 — 可直接登入"
            },
        )
    }
}

private fun authModeLabel(m: AuthMode) = when (m) {
    AuthMode.ACCOUNT -> "帳號"
    AuthMode.INVITE -> "邀請碼"
    AuthMode.GUEST_PASS -> "訪客通行證"
    AuthMode.GUEST -> "臨時訪客"
}

@Composable
private fun Field(state: MutableState<String>, label: String, modifier: Modifier = Modifier.fillMaxWidth(), secret: Boolean = false) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it },
        label = { Text(label) }, singleLine = true, modifier = modifier,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}

@Composable
internal fun <T> Choices(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o -> FilterChip(selected = o == selected, onClick = { onSelect(o) }, label = { Text(label(o)) }) }
    }
}

/** 熱點資訊：SSID、密碼與可掃描加入的 Wi-Fi QR。 */
@Composable
private fun HotspotPanel() {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            HotspotState.info?.let { info ->
                Text("熱點 SSID：${info.ssid}")
                Text("密碼：${info.passphrase}")
                QrImage(wifiQrPayload(info.ssid, info.passphrase), "Wi-Fi QR")
            }
            HotspotState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** [text] 的 QR 圖。 */
@Composable
fun QrImage(text: String, description: String = "QR") {
    val bitmap = remember(text) { BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 480, 480).asImageBitmap() }
    Image(bitmap, contentDescription = description, modifier = Modifier.size(200.dp))
}

/**
 * Logs in to [signalUrl] through [AuthService] in the chosen [AuthMode], saves [LoginPrefs] and
 * hands the credentials (no token for a guest) to [onLogin]; on failure shows the server's reason.
 */
internal suspend fun connectWith(
    role: Role,
    context: Context,
    onLogin: (Credentials) -> Unit,
    url: MutableState<String>,
    siteId: MutableState<String>,
    quickBusy: MutableState<Boolean>,
    userId: MutableState<String>,
    authMode: MutableState<AuthMode>,
    password: MutableState<String>,
    quickMsg: MutableState<String>,
    inviteCode: MutableState<String>,
    inviteUser: MutableState<String>,
    invitePass: MutableState<String>,
    inviteCallsign: MutableState<String>,
    guestCode: MutableState<String>,
    guestCallsign: MutableState<String>,
    deviceId: MutableState<String>,
    signalUrl: String,
    site: String,
) {
    val base = AuthService.httpBaseFromSignal(signalUrl)
    val result = when (authMode.value) {
        AuthMode.ACCOUNT -> AuthService.login(base, userId.value.trim(), password.value)
        AuthMode.INVITE -> AuthService.redeemInvite(base, inviteCode.value.trim(), inviteUser.value.trim(), invitePass.value, inviteCallsign.value.trim())
        AuthMode.GUEST_PASS -> AuthService.guestPass(base, guestCode.value.trim(), guestCallsign.value.trim())
        AuthMode.GUEST -> AuthService.guest(base, guestCallsign.value.trim())
    }
    quickBusy.value = false
    result.onSuccess { r ->
        val creds = Credentials(signalUrl, r.user_id.ifBlank { userId.value.trim() }, deviceId.value.trim(), site, role, r.token)
        LoginPrefs.save(context, creds)
        url.value = signalUrl
        siteId.value = site
        userId.value = creds.userId
        onLogin(creds)
    }.onFailure { quickMsg.value = "登入失敗：${it.message}" }
}
