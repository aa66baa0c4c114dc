/*
 * Runs the whole app once through MainActivity: login, the Rescue tab and its emergency channel,
 * starring, entering the channel, holding the talk button, chat, My channels and logout. Each step
 * is checked by the text it makes appear.
 */
package com.syvirio.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.syvirio.SIGNAL
import com.syvirio.adminToken
import com.syvirio.click
import com.syvirio.emptyComposeRule
import com.syvirio.launchMain
import com.syvirio.shows
import com.syvirio.startPhoneServer
import com.syvirio.type
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = emptyComposeRule()

    /**
     * True once any node contains the text as a substring. It fetches nodes instead of asserting,
     * so it can sit inside waits without throwing when nothing matches.
     */
    private fun listed(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun oneRunThroughTheApp() {
        startPhoneServer()
        adminToken()
        launchMain().use {
            rule.type("伺服器位址（wss://…/signal）", SIGNAL); rule.type("站台", "demo")
            rule.type("使用者 ID", "boss"); rule.type("密碼", "password1"); rule.click("連線")
            rule.shows("呼號：Boss")

            rule.click("Rescue"); rule.shows("🚨 站台緊急通報")
            rule.onAllNodesWithText("☆")[0].performClick(); rule.shows("★")
            rule.click("入頻"); rule.shows("● 作戰：站台緊急通報")
            val ptt = rule.onNodeWithText("按住說話")
            // Presses the talk button. If the talking marker has not appeared, it releases and
            // tries again, for up to 20 s, until a press shows as talking. The up on the next line
            // ends that press.
            rule.waitUntil(20_000) { ptt.performTouchInput { down(center) }; listed("🔊 發言中") || ptt.performTouchInput { up() }.let { false } }
            ptt.performTouchInput { up() }
            rule.waitUntil(20_000) { !listed("🔊 發言中") }

            rule.click("🚨 站台緊急通報"); rule.shows("頻道空閒")
            rule.type("訊息", "hello"); rule.click("送出"); rule.shows("Boss：hello")
            rule.onNodeWithContentDescription("返回").performClick(); rule.shows("呼號：Boss")
            rule.click("我管的頻道"); rule.shows("還沒有自己的頻道"); rule.click("返回")
            rule.click("登出"); rule.shows("快速連線")
        }
    }
}
