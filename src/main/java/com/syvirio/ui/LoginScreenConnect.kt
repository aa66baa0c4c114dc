/*
 * Runs one quick-connect attempt for the chosen mode and reports progress through quickMsg. The
 * cloud and LAN branches find a signalling URL and site. The phone branches start
 * EmbeddedServerService and poll SetupApi.status until the local server answers. Every success
 * path hands off to connectWith, and a server that reports needs_setup hands off to pendingSetup
 * instead. Each failure or setup path sets quickBusy to false itself; connect paths pass quickBusy
 * to connectWith and leave it set.
 */
package com.syvirio.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.syvirio.auth.SetupApi
import com.syvirio.server.EmbeddedServerService
import com.syvirio.server.Hotspot
import com.syvirio.server.HotspotState
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.Role
import com.syvirio.signaling.ServerDiscovery
import kotlinx.coroutines.delay

/**
 * The quick-connect flow for [LoginScreen]: depending on [mode] it tries the cloud server,
 * searches the LAN, or starts the embedded server on this phone (optionally with a hotspot),
 * then connects or asks for first-time setup.
 */
internal suspend fun loginScreenConnect(
    mode: ConnectionMode,
    discovery: ServerDiscovery,
    context: Context,
    locationPerm: ManagedActivityResultLauncher<String, Boolean>,
    quickMsg: MutableState<String>,
    role: Role,
    onLogin: (Credentials) -> Unit,
    url: MutableState<String>,
    siteId: MutableState<String>,
    quickBusy: MutableState<Boolean>,
    userId: MutableState<String>,
    authMode: MutableState<AuthMode>,
    password: MutableState<String>,
    inviteCode: MutableState<String>,
    inviteUser: MutableState<String>,
    invitePass: MutableState<String>,
    inviteCallsign: MutableState<String>,
    guestCode: MutableState<String>,
    guestCallsign: MutableState<String>,
    deviceId: MutableState<String>,
    pendingSetup: MutableState<Triple<String, String, String>?>,
    showHotspot: MutableState<Boolean>,
) {
    // Each branch ends in one of three ways: a call to connectWith, a value in pendingSetup, or a
    // failure message with quickBusy set to false.
    when (mode) {
        ConnectionMode.AUTO -> {
            quickMsg.value = "嘗試連雲端…"
            // AUTO tries the cloud first, using CLOUD_SIGNAL_URL with the fixed site "demo", and
            // falls back to the same LAN search that the LAN mode runs.
            if (cloudReachable()) {
                quickMsg.value = "已連上雲端伺服器"
                connectWith(role, context, onLogin, url, siteId, quickBusy, userId, authMode, password, quickMsg, inviteCode, inviteUser, invitePass, inviteCallsign, guestCode, guestCallsign, deviceId, CLOUD_SIGNAL_URL, "demo")
            } else {
                quickMsg.value = "雲端不可用，搜尋區網…"
                // Only the first discovered server is used. If it gives a blank site, the site
                // typed in siteId is used instead.
                val s = discovery.discover().firstOrNull()
                if (s == null) {
                    quickBusy.value = false
                    quickMsg.value = "找不到伺服器 — 可改用「手機」或「絕境」模式"
                } else {
                    quickMsg.value = "找到區網伺服器：${s.name}"
                    connectWith(role, context, onLogin, url, siteId, quickBusy, userId, authMode, password, quickMsg, inviteCode, inviteUser, invitePass, inviteCallsign, guestCode, guestCallsign, deviceId, s.signalUrl, s.site.ifBlank { siteId.value })
                }
            }
        }
        ConnectionMode.LAN -> {
            quickMsg.value = "搜尋區網伺服器…"
            val s = discovery.discover().firstOrNull()
            if (s == null) {
                quickBusy.value = false
                quickMsg.value = "區網中找不到伺服器"
            } else {
                quickMsg.value = "找到區網伺服器：${s.name}"
                connectWith(role, context, onLogin, url, siteId, quickBusy, userId, authMode, password, quickMsg, inviteCode, inviteUser, invitePass, inviteCallsign, guestCode, guestCallsign, deviceId, s.signalUrl, s.site.ifBlank { siteId.value })
            }
        }
        // PHONE runs the server on this device over the existing WiFi or hotspot. It needs the LAN
        // IP only to build the address that other devices will use.
        ConnectionMode.PHONE -> {
            val ip = deviceLanIp()
            if (ip == null) {
                quickBusy.value = false
                quickMsg.value = "無法取得本機 IP — 請先連 WiFi 或開熱點"
            } else {
                // The site is trimmed, and a blank value falls back to "demo". For example, "  "
                // becomes "demo" and " ops " becomes "ops".
                val site = siteId.value.trim().ifBlank { "demo" }
                // Status checks go to PHONE_LOOPBACK on this device. The URL handed on is built
                // from the LAN IP so other devices can reach it.
                val addr = PHONE_LOOPBACK
                // If this first check succeeds, the server is already running and is not started
                // again. `st` is a var so the poll loop below can fill it.
                var st = SetupApi.status(addr).getOrNull()
                if (st != null) {
                    quickMsg.value = "本機伺服器已在運行 — 直接重新連線"
                } else {
                    quickMsg.value = "啟動本機伺服器…"
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, EmbeddedServerService::class.java)
                            .putExtra(EmbeddedServerService.EXTRA_ADDR, ":8443")
                            .putExtra(EmbeddedServerService.EXTRA_SITE, site),
                    )
                    // Poll the local server every 500 ms for up to 10 s
                    var waited = 0
                    // Each pass calls status, then sleeps 500 ms. That makes at most 20 calls
                    // here, at waited = 0 through 9500, plus the first call above.
                    while (waited < 10_000) {
                        st = SetupApi.status(addr).getOrNull()
                        if (st != null) break
                        delay(500)
                        waited += 500
                    }
                }
                if (st == null) {
                    quickBusy.value = false
                    quickMsg.value = "本機伺服器啟動失敗（10 秒未回應）"
                } else if (st.needs_setup) {
                    quickBusy.value = false
                    quickMsg.value = "首次設定 — 請建立管理員帳號"
                    pendingSetup.value = Triple(addr, "wss://$ip:8443/signal", site)
                } else {
                    quickMsg.value = "本機已是伺服器 — 其他人連 $ip:8443"
                    connectWith(role, context, onLogin, url, siteId, quickBusy, userId, authMode, password, quickMsg, inviteCode, inviteUser, invitePass, inviteCallsign, guestCode, guestCallsign, deviceId, "wss://$ip:8443/signal", site)
                }
            }
        }
        // PHONE_AP starts the server together with a hotspot. It first waits for HotspotState,
        // then waits for the server itself.
        ConnectionMode.PHONE_AP -> {
            if (!Hotspot.supported) {
                quickBusy.value = false
                quickMsg.value = "此手機不支援自動熱點（需 Android 8 以上）"
            } else {
                // From Android 13 (TIRAMISU) the hotspot permission is NEARBY_WIFI_DEVICES.
                // Earlier versions use ACCESS_FINE_LOCATION.
                val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
                val granted = ContextCompat.checkSelfPermission(context, perm) ==
                    PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    quickBusy.value = false
                    quickMsg.value = "開熱點需要「附近裝置」權限 — 請允許後再按一次"
                    // The permission request is not awaited. This attempt ends here, and the user
                    // must start the flow again once permission is granted.
                    locationPerm.launch(perm)
                } else {
                    val site = siteId.value.trim().ifBlank { "demo" }
                    quickMsg.value = "啟動本機伺服器 + 熱點…"
                    // Both fields are cleared before the service starts. Otherwise an info or
                    // error value left from an earlier attempt would end the wait loop at once.
                    HotspotState.info = null
                    HotspotState.error = null
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, EmbeddedServerService::class.java)
                            .putExtra(EmbeddedServerService.EXTRA_ADDR, ":8443")
                            .putExtra(EmbeddedServerService.EXTRA_SITE, site)
                            .putExtra(EmbeddedServerService.EXTRA_HOTSPOT, true),
                    )
                    // The loop waits in 300 ms steps until the service sets info or error, for up
                    // to 12 000 ms, which is at most 40 sleeps.
                    var w = 0
                    while (HotspotState.info == null &&
                        HotspotState.error == null && w < 12_000) {
                        delay(300); w += 300
                    }
                    // An error takes priority over info. If neither was set when time ran out, the
                    // attempt counts as a timeout.
                    val errMsg = HotspotState.error
                    if (errMsg != null) {
                        quickBusy.value = false
                        quickMsg.value = errMsg
                    } else if (HotspotState.info == null) {
                        quickBusy.value = false
                        quickMsg.value = "熱點啟動逾時 — 請確認定位已開啟"
                    } else {
                        // The hotspot dialog flag is set as soon as the hotspot info exists,
                        // before the server has answered.
                        showHotspot.value = true
                        val addr = PHONE_LOOPBACK
                        var st: SetupApi.Status? = null
                        var ww = 0
                        // The server is polled the same way as in PHONE, at most 20 calls 500 ms
                        // apart. No status check comes first here, because the service was just
                        // started.
                        while (ww < 10_000) {
                            st = SetupApi.status(addr).getOrNull()
                            if (st != null) break
                            delay(500); ww += 500
                        }
                        if (st == null) {
                            quickBusy.value = false
                            quickMsg.value = "本機伺服器啟動失敗（10 秒未回應）"
                        } else {
                            // If no LAN IP is found, the URL falls back to 127.0.0.1. That URL can
                            // only be reached from this phone.
                            val ip = deviceLanIp() ?: "127.0.0.1"
                            quickMsg.value = "熱點已開：${HotspotState.info?.ssid}"
                            // The setup and connect steps match the PHONE branch, using the same
                            // address, URL and site.
                            if (st.needs_setup) {
                                quickBusy.value = false
                                quickMsg.value = "首次設定 — 請建立管理員帳號"
                                pendingSetup.value = Triple(addr, "wss://$ip:8443/signal", site)
                            } else {
                                connectWith(role, context, onLogin, url, siteId, quickBusy, userId, authMode, password, quickMsg, inviteCode, inviteUser, invitePass, inviteCallsign, guestCode, guestCallsign, deviceId, "wss://$ip:8443/signal", site)
                            }
                        }
                    }
                }
            }
        }
    }
}
