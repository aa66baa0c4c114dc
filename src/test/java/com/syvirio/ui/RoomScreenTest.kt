/*
 * Both sessions log in through their own SessionController and RoomSession, sharing one phone
 * server, in a window 900 dp wide. show builds everything and waits until both rooms have the
 * picked channel active with voice CONNECTED. on, count and shows limit a matcher to one user's
 * half through the test tag on that half's Box. close tears down rooms, then sessions, then the
 * shared scope, and clears the emulated mic source that some tests set.
 */
package com.syvirio.ui

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.syvirio.LOOPBACK
import com.syvirio.SIGNAL
import com.syvirio.adminToken
import com.syvirio.await
import com.syvirio.composeRule
import com.syvirio.auth.AuthService
import com.syvirio.chat.ReceivedAttachment
import com.syvirio.signaling.ChannelInfo
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.Role
import com.syvirio.signaling.SessionController
import com.syvirio.signaling.Welcome
import com.syvirio.startPhoneServer
import com.syvirio.stubs.ShadowAndroidlib
import com.syvirio.voice.VoiceEngine
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/** Two RoomScreens side by side, boss's (an admin) and ann's (a member), in one channel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h800dp")
class RoomScreenTest {
    @get:Rule val rule = composeRule()
    /**
     * One scope for every controller and room, on the IO dispatcher. The SupervisorJob keeps one
     * failing child from cancelling the rest; close cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessions = mutableListOf<SessionController>()
    private val rooms = mutableMapOf<String, RoomSession>()

    @After
    fun close() {
        rooms.values.forEach { it.close() }
        sessions.forEach { it.disconnect() }
        scope.cancel()
        // Undoes any setSourceProvider call, so the next test does not inherit a fake mic.
        ShadowAudioRecord.clearSource()
    }

    /**
     * Logs both in on a fresh phone server with an org channel "Alpha" and shows both screens on [pick]; the
     * sessions of [entered] enter it first, in that order, and the others' screens enter it on first show.
     */
    private fun show(annBroadcast: Boolean = true, entered: List<String> = listOf("ann"), pick: (ChannelInfo) -> Boolean = { it.name == "Alpha" }) {
        startPhoneServer()
        val boss = adminToken()
        // Adds channel Alpha and member ann on the server from ShadowAndroidlib before either
        // session logs in.
        ShadowAndroidlib.server().addOrgChannel("Alpha")
        ShadowAndroidlib.server().addUser("ann", "annpass99", "Ann")
        val ann = await { AuthService.login(LOOPBACK, "ann", "annpass99") }.getOrThrow().token
        // Each pass of the loop overwrites w, so it ends as ann's Welcome. Its channels and
        // directory feed both screens.
        lateinit var w: Welcome
        for ((user, token) in listOf("boss" to boss, "ann" to ann)) {
            val c = SessionController(scope).also { sessions += it }
            c.login(Credentials(SIGNAL, user, "dev-$user", "demo", Role.COMMANDER, token))
            // Waits for the Connected state before building the RoomSession, which takes the live
            // signaling client and the welcome's turn value.
            w = (await { c.state.first { it is SessionController.State.Connected } } as SessionController.State.Connected).welcome
            rooms[user] = RoomSession(ApplicationProvider.getApplicationContext(), c.signaling!!, scope, w.turn)
        }
        val ch = w.channels.first(pick)
        // User id to display name, which the screens use to label senders (the "Boss：" prefix
        // checked below).
        val names = w.directory.associate { it.id to it.display_name }
        entered.forEach { rooms.getValue(it).enter(ch) }
        rule.setContent {
            Row {
                for (u in listOf("boss", "ann")) Box(Modifier.weight(1f).testTag(u)) {
                    val rs = rooms.getValue(u)
                    // Only ann's broadcast flag follows annBroadcast; boss's screen always gets
                    // true.
                    RoomScreen(ch, u, "dev-$u", LOOPBACK, rs, rs.client, names, {}, u == "boss" || annBroadcast)
                }
            }
        }
        // Waits up to 20 s for both rooms to have the picked channel active with voice CONNECTED.
        rule.waitUntil(20_000) { rooms.values.all { it.activeChannel.value == ch.id && it.voice?.state?.value == VoiceEngine.State.CONNECTED } }
    }

    /**
     * Restricts a matcher to one user's half by requiring an ancestor carrying that user's test
     * tag.
     */
    private fun on(user: String, m: SemanticsMatcher) = rule.onNode(m and hasAnyAncestor(hasTestTag(user)))

    private fun count(user: String, m: SemanticsMatcher) = rule.onAllNodes(m and hasAnyAncestor(hasTestTag(user))).fetchSemanticsNodes().size

    private fun shows(user: String, text: String) = rule.waitUntil(20_000) { count(user, hasText(text, substring = true)) > 0 }

    @Test
    fun aTypedMessageReachesTheOtherWithTheSenderNameAndABlankOneCannotBeSent() {
        show()
        // Three spaces count as blank, so the send button must stay disabled.
        on("boss", hasSetTextAction()).performTextReplacement("   ")
        on("boss", hasText("送出")).assertIsNotEnabled()
        on("boss", hasSetTextAction()).performTextReplacement("集合")
        on("boss", hasText("送出")).performClick()
        shows("ann", "Boss：集合")
    }

    @Test
    fun aPickedImageShowsInTheOthersFeedOpensInTheViewerAndSavesToDownloads() {
        show()
        // One CHUNK_BYTES plus 500 bytes, so the image is larger than
        // ReceivedAttachment.CHUNK_BYTES. The values cycle through 0 to 250, and the byte
        // comparison at the end then catches any reordering.
        val image = ByteArray(ReceivedAttachment.CHUNK_BYTES + 500) { (it % 251).toByte() }
        val uri = Uri.parse("content://picker/photo")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, image.inputStream())
        on("boss", hasText("照片")).performClick()
        val activity = shadowOf(rule.activity)
        // Answers the picker launched by the photo button with the content URI registered above.
        activity.receiveResult(activity.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(uri))
        shows("ann", "Boss：[照片]")
        on("ann", hasText("Boss：[照片]")).performClick()
        rule.onNodeWithText("儲存").performClick()
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val resolver = rule.activity.contentResolver
        // Takes the last row in Downloads as the saved file and compares its bytes with the
        // original image.
        val id = resolver.query(downloads, arrayOf(MediaStore.Downloads._ID), null, null, null)!!.use { c -> c.moveToLast(); c.getLong(0) }
        assertArrayEquals(image, resolver.openInputStream(ContentUris.withAppendedId(downloads, id))!!.use { it.readBytes() })
    }

    @Test
    fun pttShowsTheTalkerToTheOtherAndTheOwnClipReplaysAndReachesTheServersClips() {
        // The emulated mic fills every read with the byte 0x40, a steady nonzero signal.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean) = n.also { b.fill(0x40, off, off + n) }
            }
        }
        // Every emulated media file reports a length of 3000 ms. The replay wait below depends on
        // that length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        // The mic PCM goes to the engine connected last (VoiceEngine's tap is process-wide), so boss enters
        // after ann, and before his screen shows: the test rule runs effects inline while the first
        // composition is applied, so the screen's state would not see an enter made by its own effect.
        show(entered = listOf("ann", "boss"))
        val ptt = on("boss", hasText("按住說話"))
        ptt.performTouchInput { down(center) }
        shows("ann", "Boss 發言中")
        shows("boss", "你正在發言")
        Thread.sleep(300) // mic frames for the clip
        ptt.performTouchInput { up() }
        shows("ann", "頻道空閒")
        shows("boss", "Boss：語音")
        // Any node with progress-bar range info counts as the replay indicator. Its appearance
        // means replay has started, and its disappearance means replay has finished.
        val progress = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        on("boss", hasText("重播")).performClick()
        rule.waitUntil(20_000) { count("boss", progress) > 0 }
        // The emulated player completes once the main looper's clock passes its 3 s.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); count("boss", progress) == 0 }
        val clips = File(rule.activity.filesDir, "clips")
        // Expects a WAV file from boss in the app's files/clips: a name containing "-boss-" and
        // first four bytes "RIFF".
        rule.waitUntil(20_000) { clips.listFiles().orEmpty().any { it.name.contains("-boss-") && it.readBytes().take(4) == "RIFF".toByteArray().toList() } }
    }

    @Test
    fun anSosReachesTheOthersSessionAndTheEmergencyChannelTellsAMemberWhyThereIsNoPtt() {
        // Uses the emergency channel with ann lacking broadcast. Her screen must give the refusal
        // reason ("emergency channel needs broadcast permission"), while boss keeps his talk
        // button.
        show(annBroadcast = false) { it.priority == "emergency" }
        shows("ann", "緊急頻道需 broadcast 權限")
        on("boss", hasText("按住說話")).assertExists()
        on("ann", hasText("SOS")).performClick()
        // ann's SOS counts as received once her active channel is in boss's monitorSos set.
        rule.waitUntil(20_000) { rooms.getValue("ann").activeChannel.value in rooms.getValue("boss").monitorSos.value }
    }
}
