/*
 * Runs MainActivity against a phone server started in-process and drives the channel list through
 * Compose semantics. Each test starts the server, bootstraps boss, adds ann and launches the app;
 * login fetches a token over REST and then signs in through the activity's SessionViewModel. The
 * tests cover tab order, stars and tab renaming, monitor volume and mute reaching the remote audio
 * gain, a push-to-talk denial on the emergency channel, and joining a channel by invite code.
 */
package com.syvirio.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvirio.LOOPBACK
import com.syvirio.SIGNAL
import com.syvirio.adminToken
import com.syvirio.await
import com.syvirio.auth.AuthService
import com.syvirio.auth.MeApi
import com.syvirio.click
import com.syvirio.emptyComposeRule
import com.syvirio.launchMain
import com.syvirio.shows
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.Role
import com.syvirio.startPhoneServer
import com.syvirio.stubs.ShadowAndroidlib
import com.syvirio.type
import com.syvirio.vm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.webrtc.AudioTrack

@RunWith(RobolectricTestRunner::class)
class ChannelListScreenTest {
    /**
     * An empty rule, since the activity is launched separately by launchMain.
     */
    @get:Rule val rule = emptyComposeRule()
    private lateinit var admin: String
    private val server get() = ShadowAndroidlib.server()
    private lateinit var main: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        // The order matters: the server must be up before the admin bootstrap, and ann must exist
        // before the app launches.
        startPhoneServer()
        admin = adminToken()
        server.addUser("ann", "annpass99", "Ann")
        main = launchMain()
    }

    @After
    fun tearDown() = main.close()

    private fun login(user: String, password: String): String {
        val token = await { AuthService.login(LOOPBACK, user, password) }.getOrThrow().token
        // The token came from the REST login; the screen counts as signed in once the call-sign
        // label shows.
        main.vm().login(Credentials(SIGNAL, user, "and-9774d56d", "demo", Role.NURSE, token))
        rule.shows("呼號：")
        return token
    }

    /** Each row is listed above the next one (a lazy list composes only what it shows). */
    private fun listedInOrder(vararg names: String) = names.toList().zipWithNext { a, b ->
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(b))
        // The top edge in root coordinates gives the row's place on screen.
        fun top(n: String) = rule.onNodeWithText(n).fetchSemanticsNode().boundsInRoot.top
        assertTrue("$a above $b", top(a) < top(b))
    }

    @Test
    fun tabsStarOrderAndRename() {
        // Bravo is order 1, so it comes first; Alpha and Charlie share order 2 and are shown Alpha
        // first although Charlie was added first, so ties appear sorted by name.
        server.addOrgChannel("Charlie", order = 2); val bravo = server.addOrgChannel("Bravo", order = 1); server.addOrgChannel("Alpha", order = 2)
        login("boss", "password1")
        rule.click("Rescue")
        listedInOrder("🚨 站台緊急通報", "Bravo", "Alpha", "Charlie")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("🚨 站台緊急通報"))
        // The second star toggle in the list, the one for Bravo, whose id the server then holds as
        // the only star.
        rule.onAllNodesWithText("☆")[1].performClick()
        rule.click("⭐ 最愛"); rule.shows("Bravo")
        assertEquals(listOf(bravo), await { MeApi.stars(LOOPBACK, admin) }.getOrThrow())

        rule.click("改名"); rule.type("分頁名稱", "常用"); rule.click("儲存"); rule.shows("常用")
        // The current state object is kept so the test can tell when refreshWelcome has produced a
        // new one.
        val before = main.vm().state.value
        main.vm().refreshWelcome()
        rule.waitUntil(20_000) { main.vm().state.value !== before }
        // The alias still shows after a fresh welcome, so it was stored on the server.
        rule.shows("常用")

        rule.click("後台")
        val view = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        // The console button opens the server's /console page in the browser.
        assertEquals(Intent.ACTION_VIEW to "https://127.0.0.1:8443/console", view.action to view.dataString)
    }

    @Test
    fun monitorMuteAndVolumeReachTheGains() {
        // Kept so that only tracks created after this point count.
        val stale = AudioTrack.lastRemote()
        await { MeApi.createChannel(LOOPBACK, admin, "Alpha", "ptt") }.getOrThrow()
        login("boss", "password1")
        rule.waitUntil(20_000) { AudioTrack.lastRemote() !== stale } // the emergency channel's monitor
        val emergency = AudioTrack.lastRemote()
        // Monitoring the new channel creates another remote track.
        rule.click("👤 我的頻道"); rule.click("監聽")
        rule.waitUntil(20_000) { AudioTrack.lastRemote() !== emergency }
        // The volume slider starts at 1 in the range 0 to 1; setting it to 0.5 gives a track
        // volume of 5.0, so the slider value reaches the gain scaled by 10.
        rule.onNode(androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(1f, 0f..1f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        rule.waitUntil(20_000) { AudioTrack.lastRemote().volume() == 5.0 }
        rule.click("靜音")
        // Mute brings the same track's volume to 0.0.
        rule.waitUntil(20_000) { AudioTrack.lastRemote().volume() == 0.0 }
    }

    @Test
    fun pttOnTheEmergencyChannelWithoutBroadcastIsDeniedWithTheReason() {
        login("ann", "annpass99")
        // ann is not an admin, so there is no console button.
        rule.onAllNodesWithText("後台").assertCountEquals(0)
        rule.click("Rescue"); rule.click("入頻")
        rule.shows("● 作戰：站台緊急通報")
        // The press is repeated inside waitUntil until the denial toast appears, since the first
        // press may come before the channel join settles.
        rule.waitUntil(20_000) {
            rule.onNodeWithText("按住說話").performTouchInput { down(center); up() }
            ShadowToast.getTextOfLatestToast() == "緊急頻道需 broadcast 權限"
        }
    }

    @Test
    fun joinByCodeFromTheInviteDialogAddsTheChannel() {
        await { MeApi.createChannel(LOOPBACK, admin, "Bravo", "ptt") }.getOrThrow()
        login("boss", "password1")
        rule.click("👤 我的頻道"); rule.click("邀請"); rule.shows("邀請碼：")
        val code = rule.onAllNodesWithText("邀請碼：", substring = true).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text.removePrefix("邀請碼：")
        // Logging out must return to the login screen before ann signs in.
        rule.click("關閉"); rule.click("登出"); rule.shows("快速連線")

        login("ann", "annpass99")
        // A wrong code shows an error and joins nothing; the real code then adds Bravo to ann's
        // channels.
        rule.click("邀請碼"); rule.type("邀請碼", "WRONG1"); rule.click("加入"); rule.shows("邀請碼無效")
        rule.type("邀請碼", code); rule.click("加入")
        rule.click("👤 我的頻道"); rule.shows("Bravo")
    }
}
