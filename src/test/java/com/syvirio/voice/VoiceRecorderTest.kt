/*
 * Feeds VoiceRecorder a synthetic 440 Hz tone as the user's own clip. A loud clip must be listed
 * and handed to onOwnClip as a WAV file, while a near-silent one must be dropped.
 */
package com.syvirio.voice

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceRecorderTest {
    /**
     * Little-endian 16-bit mono PCM of a 440 Hz sine. A given number of frames at a given rate
     * lasts frames / rate seconds, for example 24 000 / 48 000 = 0.5 s.
     */
    private fun tone(amplitude: Double, frames: Int, rate: Int): ByteArray {
        val b = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) b.putShort((amplitude * sin(2 * Math.PI * 440 * i / rate)).toInt().toShort())
        return b.array()
    }

    private fun record(amplitude: Double): Pair<VoiceRecorder, ByteArray?> {
        val rec = VoiceRecorder(Files.createTempDirectory("clips").toFile())
        var wav: ByteArray? = null
        rec.onOwnClip = { wav = it }
        rec.begin("me", isSelf = true)
        rec.feedMic(tone(amplitude, 24_000, 48_000), 48_000, 1) // 0.5 s at 48 kHz
        rec.end()
        Thread.sleep(1_200) // the tail window is 600 ms
        return rec to wav
    }

    @Test
    fun ownLoudClipIsKeptAndSharedAsWav() {
        val (rec, wav) = record(12_000.0)
        assertEquals(1, rec.list.value.size)
        val h = ByteBuffer.wrap(wav!!).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(wav, at, 4, Charsets.US_ASCII)
        assertEquals("RIFF", tag(0)); assertEquals(wav.size - 8, h.getInt(4))
        assertEquals("WAVE", tag(8)); assertEquals("fmt ", tag(12)); assertEquals(16, h.getInt(16))
        assertEquals(1, h.getShort(20).toInt()) // PCM
        assertEquals(1, h.getShort(22).toInt()) // mono
        // The clip fed at 48 kHz must come out at 16 kHz. So 24 000 input frames become 8 000
        // samples of 2 bytes: a byte rate of 32 000 and 16 000 data bytes after the 44-byte
        // header.
        assertEquals(16_000, h.getInt(24)); assertEquals(32_000, h.getInt(28))
        assertEquals(2, h.getShort(32).toInt()); assertEquals(16, h.getShort(34).toInt())
        assertEquals("data", tag(36)); assertEquals(8_000 * 2, h.getInt(40))
        assertEquals(44 + 16_000, wav.size)
    }

    @Test
    fun nearSilentClipIsDropped() {
        // Amplitude 300, out of a possible 32 767, is expected to fall below what the recorder
        // keeps, where 12 000 passes.
        val (rec, wav) = record(300.0)
        assertTrue(rec.list.value.isEmpty())
        assertNull(wav)
    }
}
