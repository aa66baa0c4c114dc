/*
 * Drives LoginScreen under Robolectric with the Compose test rule through every way in: account
 * login, invite code, guest pass, temporary guest, phone quick connect with first setup, hotspot
 * mode, LAN and cloud discovery, and QR scanning. show renders the screen and got collects what it
 * hands to its login callback. loggedIn waits for that value and clears it, so one test can log in
 * several times in a row. Servers come from startPhoneServer and adminToken, or from a PhoneServer
 * built in the test.
 */
package com.syvirio.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import com.google.zxing.client.android.Intents
import com.syvirio.LOOPBACK
import com.syvirio.SIGNAL
import com.syvirio.adminToken
import com.syvirio.await
import com.syvirio.composeRule
import com.syvirio.click
import com.syvirio.shows
import com.syvirio.type
import com.syvirio.auth.MeApi
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.Role
import com.syvirio.signaling.SessionController
import com.syvirio.startPhoneServer
import com.syvirio.startRequestedService
import com.syvirio.stubs.PhoneServer
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val rule = composeRule()
    /**
     * Last credentials the screen passed to its login callback. It is null until a login succeeds,
     * and null again after loggedIn takes it.
     */
    private var got: Credentials? = null
    /**
     * The device's LAN address, which the phone and LAN tests expect inside the server URL. The !!
     * fails the whole class at construction if deviceLanIp gives null.
     */
    private val lanIp = deviceLanIp()!!

    /**
     * Keeps the mode in Compose state and writes changes back, so clicking a mode chip really
     * switches the mode. The state is fixed at Idle and the device id at "and-test".
     */
    private fun show(mode: ConnectionMode = ConnectionMode.AUTO) = rule.setContent {
        var m by remember { mutableStateOf(mode) }
        LoginScreen(SessionController.State.Idle, "and-test", m, { m = it }) { got = it }
    }

    /**
     * Waits up to 20 s for a login, then resets got so a second loggedIn in the same test waits
     * for a new login rather than returning the old one.
     */
    private fun loggedIn(): Credentials {
        rule.waitUntil(20_000) { got != null }
        return got!!.also { got = null }
    }

    @Test
    fun accountLoginKeepsPrefsAndWrongPasswordShowsTheReason() {
        startPhoneServer()
        adminToken()
        show()
        rule.type("伺服器位址（wss://…/signal）", SIGNAL); rule.type("站台", "demo"); rule.type("使用者 ID", "boss")
        rule.click(Role.COMMANDER.label)
        // A wrong password must leave got null and show the server's reason ("wrong account or
        // password") after the login-failed prefix. Only the second attempt, with the right
        // password, logs in.
        rule.type("密碼", "wrong-pass"); rule.click("連線")
        rule.shows("登入失敗：帳號或密碼錯誤")
        assertNull(got)
        rule.type("密碼", "password1"); rule.click("連線")
        assertTrue(loggedIn().sessionToken.isNotEmpty())
        // After a successful login, the URL, user, site and role typed above must come back from
        // LoginPrefs.
        val prefs = LoginPrefs.load(rule.activity)
        assertEquals(listOf(SIGNAL, "boss", "demo", Role.COMMANDER), listOf(prefs.url, prefs.userId, prefs.siteId, prefs.role))
    }

    @Test
    fun inviteGuestPassAndGuestLoginsReachOnLogin() {
        startPhoneServer()
        val admin = adminToken()
        // Creates a ptt channel "Team" as the admin and takes an invite code for it. The same code
        // is used twice: first as an invite that creates account ann, then as a guest pass.
        val code = await { MeApi.invite(LOOPBACK, admin, MeApi.createChannel(LOOPBACK, admin, "Team", "ptt").getOrThrow().id) }.getOrThrow()
        show()
        rule.type("伺服器位址（wss://…/signal）", SIGNAL)
        rule.click("邀請碼"); rule.type("邀請碼", code); rule.type("新帳號", "ann"); rule.type("新密碼", "annpass99"); rule.type("呼號", "Ann"); rule.click("連線")
        assertEquals("ann", loggedIn().userId)
        rule.click("訪客通行證"); rule.type("訪客通行證", code); rule.type("呼號", "Visitor"); rule.click("連線")
        assertTrue(loggedIn().sessionToken.isNotEmpty())
        // A temporary guest gets an empty session token, unlike the invite and guest-pass logins
        // above.
        rule.click("臨時訪客"); rule.type("呼號", "Walker"); rule.click("連線")
        assertEquals("", loggedIn().sessionToken)
    }

    @Test
    fun phoneQuickConnectRunsFirstSetupThenReconnectsAndResetsTheAdmin() {
        // No server is started beforehand. startRequestedService is called only after the quick
        // connect, and the test then expects the first-setup form for creating an admin.
        show(ConnectionMode.PHONE)
        rule.click("快速連線（手機）")
        startRequestedService()
        rule.shows("首次設定：建立伺服器管理員")
        rule.type("管理員帳號", "boss"); rule.type("管理員密碼（至少 8 字元）", "password1"); rule.click("建立管理員並登入")
        // The phone's own server is expected at the device's LAN address on port 8443.
        assertEquals("wss://$lanIp:8443/signal", loggedIn().serverUrl)

        rule.click("忘記管理員密碼")
        rule.type("新密碼", "newpass123")
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("重設") and isEnabled()).fetchSemanticsNodes().isNotEmpty() } // admins fetched
        rule.click("重設")
        rule.shows("已重設「boss」的密碼")
        // The second quick connect must log in at once, with no first-setup form. The admin name
        // must also be kept in LoginPrefs.
        rule.click("快速連線（手機）")
        assertTrue(loggedIn().sessionToken.isNotEmpty())
        rule.shows("本機已是伺服器 — 其他人連 $lanIp:8443")
        rule.onAllNodesWithText("首次設定：建立伺服器管理員").assertCountEquals(0)
        assertEquals("boss", LoginPrefs.load(rule.activity).phoneAdminUsername)
    }

    @Test
    fun phoneApShowsTheHotspotPanelWithAWifiQr() {
        // Grants the nearby-Wi-Fi permission up front, so the hotspot path does not stop at a
        // permission request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        show(ConnectionMode.PHONE_AP)
        rule.click("快速連線（絕境）")
        val service = startRequestedService()
        rule.shows("熱點 SSID：AndroidShare_")
        rule.onNodeWithContentDescription("Wi-Fi QR").assertExists()
        // Destroys the service the test started, then lets the UI settle before the rule tears
        // down.
        service.destroy()
        rule.waitForIdle()
    }

    @Test
    fun lanAndAutoLogInToTheAdvertisedServerElseSayNotFound() {
        // ":0" makes the server listen on every interface at a free port. The null db file keeps
        // everything in memory, and start advertises the server over mDNS with site "field". LAN
        // mode must find it and log in with that site and port.
        val lan = PhoneServer(":0", "field", null, Files.createTempDirectory("clips").toFile(), 10).start()
        lan.addUser("lee", "leepass123")
        show(ConnectionMode.LAN)
        rule.type("使用者 ID", "lee"); rule.type("密碼", "leepass123")
        rule.click("快速連線（區網）")
        assertEquals("wss://$lanIp:${lan.port}/signal" to "field", loggedIn().let { it.serverUrl to it.siteId })
        // AUTO mode's cloud quick connect is expected to reach the same advertised server.
        rule.click(ConnectionMode.AUTO.short)
        rule.click("快速連線（雲端）")
        assertEquals("field", loggedIn().siteId)
        // stop withdraws the mDNS advertisement, so the next LAN quick connect finds nothing and
        // must say so.
        lan.stop()
        rule.click(ConnectionMode.LAN.short); rule.click("快速連線（區網）")
        rule.shows("區網中找不到伺服器")
    }

    @Test
    fun aScanFillsTheServerAddressAndACancelLeavesIt() {
        show()
        val activity = shadowOf(rule.activity)
        // Scan starts an activity for a result. The test answers it the way the scanner would,
        // with the URL in Intents.Scan.RESULT, and the address field must take that URL.
        rule.click("掃描")
        val scanned = activity.peekNextStartedActivityForResult()
        activity.receiveResult(scanned.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "wss://10.0.0.9:8443/signal"))
        rule.onNode(hasSetTextAction() and hasText("wss://10.0.0.9:8443/signal")).assertExists()
        // A cancelled second scan must leave the address already in the field unchanged.
        rule.click("掃描")
        activity.receiveResult(activity.peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null)
        rule.onNode(hasSetTextAction() and hasText("wss://10.0.0.9:8443/signal")).assertExists()
    }
}
