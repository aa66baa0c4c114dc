/*
 * Checks that MyChannelsScreen creates, renames and deletes the user's own channels on the phone
 * server, and that its list matches the server after each step. server() reads the channels back
 * through MeApi as name and mode pairs, so every UI step is checked against the server and not
 * only against the screen.
 */
package com.syvirio.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.syvirio.LOOPBACK
import com.syvirio.adminToken
import com.syvirio.await
import com.syvirio.composeRule
import com.syvirio.auth.MeApi
import com.syvirio.click
import com.syvirio.shows
import com.syvirio.startPhoneServer
import com.syvirio.type
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyChannelsScreenTest {
    @get:Rule val rule = composeRule()

    @Test
    fun createEditAndDeleteKeepTheListAsTheServerHasIt() {
        startPhoneServer()
        val token = adminToken()
        var changes = 0
        // changes counts calls of the screen's change callback. Four are expected at the end: two
        // creates, one edit and one delete.
        rule.setContent { MyChannelsScreen(LOOPBACK, token, {}) { changes++ } }
        fun server() = await { MeApi.listChannels(LOOPBACK, token) }.getOrThrow().map { it.name to it.mode }
        fun rows(name: String) = rule.onAllNodesWithText(name).fetchSemanticsNodes().size
        // Waits until each given name appears in exactly one node, so neither a missing row nor a
        // duplicated one passes.
        fun listed(vararg names: String) = rule.waitUntil(20_000) { names.all { rows(it) == 1 } }

        // Creating with an empty name must show the enter-a-name prompt and leave the server with
        // no channels.
        rule.click("建立"); rule.shows("請輸入頻道名稱")
        assertEquals(emptyList<Pair<String, String>>(), server())
        rule.type("新頻道名稱", "Alpha"); rule.click("建立"); rule.shows("已建立「Alpha」")
        rule.type("新頻道名稱", "Bravo"); rule.click("對講"); rule.click("建立"); rule.shows("已建立「Bravo」")
        assertEquals(listOf("Alpha" to "ptt", "Bravo" to "intercom"), server())
        listed("Alpha", "Bravo")

        rule.onAllNodesWithText("編輯")[0].performClick()
        rule.type("頻道名稱", "Alpha-1"); rule.click("儲存"); rule.shows("已更新「Alpha-1」")
        assertEquals(listOf("Alpha-1" to "ptt", "Bravo" to "intercom"), server())
        listed("Alpha-1", "Bravo")

        // The second delete button belongs to Bravo. The confirming delete is the one inside the
        // dialog, which the ancestor matcher picks out.
        rule.onAllNodesWithText("刪除")[1].performClick()
        rule.onNode(hasText("刪除") and hasAnyAncestor(isDialog())).performClick()
        rule.shows("已刪除「Bravo」")
        assertEquals(listOf("Alpha-1" to "ptt"), server())
        rule.waitUntil(20_000) { rows("Bravo") == 0 && rows("Alpha-1") == 1 }
        assertEquals(4, changes)
    }
}
