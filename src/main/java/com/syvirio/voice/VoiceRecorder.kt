package com.syvirio.voice

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.AudioTrackSink
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

private const val TAG = "VoiceRecorder"

/**
 * Buffers incoming WebRTC audio (or our own mic feed) while someone is talking and
 * turns each utterance into a [ClipMeta] tagged with who said it. A bounded ring of
 * recent clips is exposed through [list]; [replay] / [replayLast] play one back via
 * MediaPlayer.
 *
 * [onData] runs on WebRTC's audio thread, so it only copies the frames and never
 * blocks for long. While WE are talking ([recordingSelf]) audio comes from [feedMic],
 * and finished clips are also handed to [onOwnClip].
 */
class VoiceRecorder(private val cacheDir: File) : AudioTrackSink {

    /** A retained clip as shown to the user (PCM stays in the ring, off the UI). */
    class ClipMeta(
        val id: Long,
        val talker: String,
        val atMs: Long,
        val durationMs: Long,
    )

    /** Progress of the clip currently being replayed. */
    class Playback(val id: Long, val fraction: Float)

    private companion object {
        const val MIN_BYTES = 4000            // drop clips shorter than this
        const val MAX_BYTES = 6 * 1024 * 1024 // safety cap on the buffer size
        const val TAIL_MS = 600L              // wait after end-of-talk before finalizing
        const val MAX_CLIPS = 20
        const val SILENCE_PEAK = 600          // peak amplitude below this == dead air, drop the clip
    }

    /** Full clip: decode-ready PCM plus its format. */
    private class Clip(
        val meta: ClipMeta,
        val pcm: ByteArray,
        val sampleRate: Int,
        val channels: Int,
    )

    private val buf = ByteArrayOutputStream()
    @Volatile private var capturing = false

    // Utterance currently open (set in begin, finalized after end).
    private var curTalker: String = ""
    private var curStartMs: Long = 0
    private var sampleRate = 48_000
    private var channels = 1

    // True while WE are talking: the buffer is filled from feedMic instead of onData.
    @Volatile private var recordingSelf = false
    // Called with a 16 kHz mono WAV of each of our own utterances.
    var onOwnClip: ((ByteArray) -> Unit)? = null

    private val idGen = AtomicLong(0)
    // Bumped on every [begin]; a pending tail flush only finalizes if no new
    // utterance began since it was scheduled.
    private val gen = AtomicInteger(0)
    private val clips = ArrayDeque<Clip>()
    private val _list = MutableStateFlow<List<ClipMeta>>(emptyList())
    val list: StateFlow<List<ClipMeta>> = _list.asStateFlow()
    val hasClip: Boolean get() = synchronized(clips) { clips.isNotEmpty() }

    private val _playback = MutableStateFlow<Playback?>(null)
    val playback: StateFlow<Playback?> = _playback.asStateFlow()

    // Only buffer remote 16-bit audio while an utterance is being captured and it isn't ours.
    override fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long,
    ) {
        if (!capturing || recordingSelf || bitsPerSample != 16) return

        this.sampleRate = sampleRate
        this.channels = numberOfChannels

        // Direct buffer may not be array-backed; read it out into a byte[] we own.
        val bytes = ByteArray(audioData.remaining())
        audioData.get(bytes)
        synchronized(buf) {
            if (buf.size() < MAX_BYTES) buf.write(bytes)
        }
    }

    /**
     * Mic PCM fed while WE talk ([recordingSelf]): buffered for local replay, and
     * handed to [onOwnClip] on finalize. [sampleRate]/[channels] describe the feed.
     */
    fun feedMic(pcm: ByteArray, sampleRate: Int, channels: Int) {
        if (!capturing || !recordingSelf) return
        this.sampleRate = sampleRate
        this.channels = channels
        synchronized(buf) { if (buf.size() < MAX_BYTES) buf.write(pcm) }
    }

    /** Arm a fresh utterance start (discard any stale partial). */
    fun begin(talker: String, isSelf: Boolean) = synchronized(gen) {
        gen.incrementAndGet() // supersede any pending tail flush
        synchronized(buf) { buf.reset() }
        curTalker = talker
        curStartMs = System.currentTimeMillis()
        recordingSelf = isSelf
        capturing = true
    }

    /**
     * Schedule finalization at end of talk: keep capturing for the tail window so
     * trailing frames still arrive, then complete + keep the clip. A later [begin]
     * bumps [gen] and cancels via the generation check.
     */
    fun end() {
        val myGen = gen.get()
        Thread {
            Thread.sleep(TAIL_MS)
            // begin() takes the same lock, so it cannot arm a new utterance between check and finalize.
            synchronized(gen) {
                if (gen.get() != myGen) return@Thread // superseded by a new utterance
                finalizeClip()
            }
        }.start()
    }

    /** Complete the current utterance: stop buffering, keep it, drop if too short. */
    private fun finalizeClip() {
        capturing = false
        val pcm: ByteArray
        synchronized(buf) {
            if (buf.size() < MIN_BYTES) return
            pcm = buf.toByteArray()
        }
        val bytesPerSec = sampleRate.toLong() * channels.toLong() * 2L // 16-bit
        val durMs = if (bytesPerSec > 0) pcm.size * 1000L / bytesPerSec else 0L
        // Drop dead-air clips that contain no real speech.
        val peak = peakOf(pcm)
        Log.d(TAG, "clip: ${pcm.size} bytes, ${durMs}ms, rate=$sampleRate peak=$peak")
        if (peak < SILENCE_PEAK) { Log.d(TAG, "clip dropped — silent (peak=$peak)"); return }

        val meta = ClipMeta(idGen.incrementAndGet(), curTalker, curStartMs, durMs)
        val clip = Clip(meta, pcm, sampleRate, channels)
        synchronized(clips) {
            clips.addLast(clip)
            while (clips.size > MAX_CLIPS) clips.removeFirst()
            _list.value = clips.map { it.meta } // list shows only playable clips
        }
        // Our own utterance: hand a 16 kHz mono WAV of it to onOwnClip.
        if (recordingSelf) {
            runCatching { onOwnClip?.invoke(wav16kMono(pcm, sampleRate, channels)) }
                .onFailure { Log.w(TAG, "share clip: $it") }
        }
    }

    /** A compact WAV: 16 kHz mono 16-bit (PCM), capped at 28 s. */
    private fun wav16kMono(pcm: ByteArray, srcRate: Int, srcChannels: Int): ByteArray {
        val ch = srcChannels.coerceAtLeast(1)
        // → mono 16-bit
        val srcFrames = pcm.size / (ch * 2)
        val mono = ShortArray(srcFrames)
        var bi = 0
        for (f in 0 until srcFrames) {
            var acc = 0
            for (c in 0 until ch) {
                val s = ((pcm[bi].toInt() and 0xff) or (pcm[bi + 1].toInt() shl 8)).let { if (it > 32767) it - 65536 else it }
                acc += s; bi += 2
            }
            mono[f] = (acc / ch).toShort()
        }
        // → 16 kHz (linear resample)
        val dstRate = 16_000
        val out: ShortArray = if (srcRate != dstRate && srcRate > 0) {
            val dstLen = (mono.size.toLong() * dstRate / srcRate).toInt()
            val r = ShortArray(dstLen)
            for (i in 0 until dstLen) {
                val pos = i.toDouble() * srcRate / dstRate
                val i0 = pos.toInt(); val frac = pos - i0
                val s0 = mono[i0.coerceIn(0, mono.size - 1)].toInt()
                val s1 = mono[(i0 + 1).coerceIn(0, mono.size - 1)].toInt()
                r[i] = (s0 + (s1 - s0) * frac).toInt().toShort()
            }
            r
        } else mono
        val maxSamples = dstRate * 28
        val n = out.size.coerceAtMost(maxSamples)
        val data = ByteArray(n * 2)
        for (i in 0 until n) { val v = out[i].toInt(); data[i * 2] = (v and 0xff).toByte(); data[i * 2 + 1] = ((v shr 8) and 0xff).toByte() }
        // RIFF/WAVE header.
        val baos = ByteArrayOutputStream()
        fun str(s: String) = baos.write(s.toByteArray(Charsets.UTF_8))
        fun i32(v: Int) = baos.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun i16(v: Int) = baos.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        str("RIFF"); i32(36 + data.size); str("WAVE"); str("fmt "); i32(16); i16(1); i16(1); i32(dstRate); i32(dstRate * 2); i16(2); i16(16); str("data"); i32(data.size)
        baos.write(data)
        return baos.toByteArray()
    }

    /** Replay the clip with this id (no-op if it has rolled out of the ring). */
    fun replay(id: Long) {
        val clip = synchronized(clips) { clips.firstOrNull { it.meta.id == id } } ?: return
        playAsync(clip)
    }

    /** Replay the most recently captured clip. */
    fun replayLast() {
        val clip = synchronized(clips) { clips.lastOrNull() } ?: return
        playAsync(clip)
    }

    private fun playAsync(clip: Clip) {
        Thread {
            runCatching { playPcm(clip) }.onFailure { Log.w(TAG, "replay: $it") }
        }.start()
    }

    /**
     * Play a PCM clip once via MediaPlayer (blocking until it finishes), publishing
     * progress to [playback].
     */
    private fun playPcm(clip: Clip) {
        if (clip.pcm.size < 2) return
        val id = clip.meta.id
        val wav = File(cacheDir, "replay_$id.wav")
        writeWav(wav, clip.pcm, clip.sampleRate, clip.channels)
        val player = MediaPlayer()
        val done = Object()
        var finished = false
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(wav.absolutePath)
            player.prepare()
            player.setOnCompletionListener { synchronized(done) { finished = true; done.notifyAll() } }
            // A playback error also ends the progress loop.
            player.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "replay: MediaPlayer error $what/$extra")
                synchronized(done) { finished = true; done.notifyAll() }
                true // consumed
            }
            _playback.value = Playback(id, 0f)
            player.start()
            val total = player.duration.coerceAtLeast(1)
            var spinning = true
            while (spinning) {
                val isDone = synchronized(done) { finished }
                if (isDone) { spinning = false; continue }
                val pos = runCatching { player.currentPosition }.getOrElse { 0 }
                _playback.value = Playback(id, (pos.toFloat() / total).coerceIn(0f, 1f))
                synchronized(done) { if (!finished) done.wait(60) }
            }
        } catch (t: Throwable) {
            runCatching { player.stop() }
            runCatching { player.release() }
            runCatching { wav.delete() }
            _playback.value = null
            throw t
        }
        runCatching { player.stop() }
        runCatching { player.release() }
        runCatching { wav.delete() }
        _playback.value = null
    }

    private fun writeWav(file: File, pcm: ByteArray, sampleRate: Int, channels: Int) {
        val bitsPerSample = 16
        val byteRate = sampleRate * channels * (bitsPerSample / 8)
        file.outputStream().buffered().use { out ->
            fun str(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
            fun i32(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
            fun i16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
            str("RIFF"); i32(36 + pcm.size); str("WAVE"); str("fmt ")
            i32(16); i16(1); i16(channels); i32(sampleRate)
            i32(byteRate); i16(channels * (bitsPerSample / 8)); i16(bitsPerSample)
            str("data"); i32(pcm.size); out.write(pcm)
        }
    }

    /** Max absolute 16-bit sample in the clip (strided for speed); ~0 == silence. */
    private fun peakOf(pcm: ByteArray): Int {
        var peak = 0
        var i = 0
        while (i + 1 < pcm.size) {
            val s = (pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)
            val v = if (s > 32767) s - 65536 else s
            val a = if (v < 0) -v else v
            if (a > peak) peak = a
            i += 128 // sampling every 64th frame is plenty for a silence check
        }
        return peak
    }
}
