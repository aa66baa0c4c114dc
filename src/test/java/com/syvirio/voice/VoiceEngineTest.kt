/*
 * Checks, on virtual time, that a voice connect whose offers never get an answer is retried four
 * times and then fails, and that each retry is logged.
 */
package com.syvirio.voice

import androidx.test.core.app.ApplicationProvider
import com.syvirio.signaling.SignalingClient
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VoiceEngineTest {
    @Test
    fun unansweredOfferIsRetriedFourTimesThenFails() = runTest {
        // Never connected: every offer goes unanswered.
        val engine = VoiceEngine(ApplicationProvider.getApplicationContext(), SignalingClient("wss://127.0.0.1:9/signal"), backgroundScope)
        engine.connect("ch-1")
        advanceTimeBy(80_999) // 5 attempts of 15 s and 4 pauses of 1.5 s
        assertEquals(VoiceEngine.State.CONNECTING, engine.state.value)
        // 5 × 15 000 + 4 × 1 500 = 81 000 ms. At 80 999 ms the engine must still be CONNECTING,
        // and at 81 001 ms it must be FAILED.
        advanceTimeBy(2)
        assertEquals(VoiceEngine.State.FAILED, engine.state.value)
        assertEquals((1..4).map { "voice connection timed out — retry $it/4" },
            ShadowLog.getLogsForTag("VoiceEngine").map { it.msg }.filter { "retry" in it })
        engine.close()
    }
}
