/*
 * Tests RoomSession without any UI: entering channels, talk grants and their tones, monitor gain,
 * and rejoining after the signaling socket reopens. room logs a user in through a
 * SessionController and builds the RoomSession on its signaling client, as MainActivity does.
 * Every controller and room is recorded in lists that close tears down after each test. The
 * emergency SOS serves as a probe: the resulting talk grants show, through activeTalkers, which
 * channels the session has joined.
 */
package com.syvirio.ui

import android.media.AudioRecord
import android.media.ToneGenerator
import androidlib.Androidlib
import androidx.test.core.app.ApplicationProvider
import com.syvirio.LOOPBACK
import com.syvirio.adminToken
import com.syvirio.SIGNAL
import com.syvirio.auth.AuthService
import com.syvirio.await
import com.syvirio.signaling.ChannelInfo
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.Role
import com.syvirio.signaling.SessionController
import com.syvirio.signaling.SosMsg
import com.syvirio.signaling.Welcome
import com.syvirio.startPhoneServer
import com.syvirio.stubs.ShadowAndroidlib
import com.syvirio.waitFor
import com.syvirio.voice.VoiceEngine.State
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToneGenerator
import org.webrtc.AudioTrack

@RunWith(RobolectricTestRunner::class)
class RoomSessionTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessions = mutableListOf<SessionController>()
    private val rooms = mutableListOf<RoomSession>()

    @After
    fun close() {
        rooms.forEach { it.close() }
        sessions.forEach { it.disconnect() }
        scope.cancel()
        ShadowAudioRecord.clearSource()
    }

    /** The boss's token on a freshly set up phone server. */
    private fun bootstrap(): String = startPhoneServer().let { adminToken() }

    /** A RoomSession as MainActivity builds it, on [user]'s Connected session. */
    private fun room(token: String, user: String = "boss"): Pair<RoomSession, Welcome> {
        val c = SessionController(scope).also { sessions += it }
        c.login(Credentials(SIGNAL, user, "dev-$user", "demo", Role.COMMANDER, token))
        val w = (await { c.state.first { it is SessionController.State.Connected } } as SessionController.State.Connected).welcome
        return RoomSession(ApplicationProvider.getApplicationContext(), c.signaling!!, scope, w.turn).also { rooms += it } to w
    }

    private fun channel(name: String) = ShadowAndroidlib.server().addOrgChannel(name)

    /**
     * Enters a channel known only by its id, then waits until the room's voice engine reports
     * CONNECTED.
     */
    private fun RoomSession.enterConnected(id: String) {
        enter(ChannelInfo(id))
        waitFor { voice?.state?.value == State.CONNECTED }
    }

    /** The server answers an SOS with a TalkGranted on every channel the session has joined. */
    private fun RoomSession.untilSosReaches(vararg ids: String) = waitFor {
        client.send("EmergencySos", SosMsg())
        Thread.sleep(100)
        activeTalkers.value == ids.toSet()
    }

    @Test
    fun enterJoinsAndConnectsAndDemotesThePreviousChannel() {
        val (rs) = room(bootstrap())
        val (a, b) = channel("Alpha") to channel("Bravo")
        rs.enterConnected(a)
        val first = rs.voice!!
        rs.enterConnected(b)
        // After entering Bravo, Alpha's engine must be IDLE, Bravo active and Alpha still
        // monitored. The SOS probe then shows that both channels are still joined.
        assertEquals(State.IDLE, first.state.value)
        assertEquals(b, rs.activeChannel.value)
        assertEquals(setOf(a), rs.monitored.value)
        rs.untilSosReaches(a, b)
    }

    @Test
    fun grantedTalkBeepsOffTheRoomScreenOnlyAndADenialClosesTheMic() {
        // Holds the last AudioRecord the emulated mic served, so the test can check later that it
        // stopped recording.
        val recording = AtomicReference<AudioRecord>()
        ShadowAudioRecord.setSourceProvider { r ->
            recording.set(r)
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean) = n.also { b.fill(0x40, off, off + n) }
            }
        }
        val (rs) = room(bootstrap())
        val a = channel("Alpha")
        rs.enterConnected(a)
        // One press off the room screen and one on it. A micLevel above 0.4 shows that the
        // constant 0x40 samples reached the engine.
        for (onRoomScreen in listOf(false, true)) {
            rs.roomScreenActive = onRoomScreen
            rs.battlePttDown()
            waitFor { a in rs.activeTalkers.value && rs.voice!!.micLevel.value > 0.4f }
            rs.battlePttUp()
            waitFor { rs.activeTalkers.value.isEmpty() }
        }
        // Across both presses, exactly these two tones must have played, in this order.
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK), ShadowToneGenerator.getPlayedTones().map { it.type() })

        ShadowAndroidlib.server().addUser("ann", "annpass99")
        val (ann, w) = room(await { AuthService.login(LOOPBACK, "ann", "annpass99") }.getOrThrow().token, "ann")
        // ann is a plain member, so her press on the emergency channel is refused with the
        // broadcast reason, and her mic must then close.
        ann.enterConnected(w.channels.first { it.priority == "emergency" }.id)
        ann.battlePttDown()
        assertEquals("緊急頻道需 broadcast 權限", await { ann.talkDenied.first { it != null } })
        Thread.sleep(300) // the capture thread stops within a frame of the mic closing
        assertNotEquals(AudioRecord.RECORDSTATE_RECORDING, recording.get().recordingState)
    }

    @Test
    fun monitorGainDucksUnderATalkerMutesAndPassesAnSos() {
        val (rs) = room(bootstrap())
        val (a, b) = channel("Alpha") to channel("Bravo")
        rs.enterConnected(b)
        // Comparing lastRemote before and after startMonitor tells the monitor's track apart from
        // the battle channel's track.
        val battle = AudioTrack.lastRemote()
        rs.startMonitor(a)
        waitFor { AudioTrack.lastRemote() !== battle }
        val monitor = AudioTrack.lastRemote()
        // VoiceEngine plays a gain g at setVolume(10 * g).
        fun gain(g: Double) = waitFor { abs(monitor.volume() - 10 * g) < 1e-9 }
        rs.setMonitorVolume(a, 0.5f)
        gain(0.5)
        // With volume 10 × gain: the monitor is set to 0.5 (volume 5.0). It ducks to 0.15 (volume
        // 1.5) while boss holds talk, drops to 0 when muted, and rises to 1.0 (volume 10.0) on an
        // SOS despite the mute.
        rs.battlePttDown()
        gain(0.15)
        rs.setMonitorMuted(a, true)
        gain(0.0)
        rs.client.send("EmergencySos", SosMsg())
        gain(1.0)
    }

    @Test
    fun joinsAreSentAgainWhenTheSignalingSocketReopens() {
        val (rs) = room(bootstrap())
        val (a, b) = channel("Alpha") to channel("Bravo")
        rs.enterConnected(a)
        rs.enterConnected(b)
        // Stopping the phone server drops the signaling socket. After the restart, the SOS probe
        // passes only if both joins were sent again.
        Androidlib.stop()
        startPhoneServer() // the C tier keeps the token, so the client's Hello is welcomed again
        rs.untilSosReaches(a, b)
    }
}
