package com.syvirio.voice

import android.content.Context
import android.media.AudioManager
import android.util.Log

import com.syvirio.signaling.Envelope
import com.syvirio.signaling.IceMsg
import com.syvirio.signaling.MsgType
import com.syvirio.signaling.SdpMsg
import com.syvirio.signaling.SignalingClient
import com.syvirio.signaling.TurnCreds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * WebRTC voice engine for one channel.
 *
 * Exchanges offer/answer/ICE over the [SignalingClient], sends the shared
 * microphone track (unless [recvOnly]) and records incoming audio into clips.
 */
class VoiceEngine(
    private val context: Context,
    private val client: SignalingClient,
    private val scope: CoroutineScope,
    private val turn: TurnCreds? = null,
    /** Receive-only: send no audio (recvonly transceiver, no mic track). */
    private val recvOnly: Boolean = false,
) {
    enum class State { IDLE, CONNECTING, CONNECTED, FAILED }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()

    private val recorder = VoiceRecorder(context.cacheDir)
    private val micFeed: (ByteArray, Int, Int) -> Unit = { pcm, sr, ch -> recorder.feedMic(pcm, sr, ch) }

    /** Capture clips — see [VoiceRecorder]. */
    fun beginClip(talker: String, isSelf: Boolean) = recorder.begin(talker, isSelf)
    fun endClip() = recorder.end()

    /** Playback gain for the remote track; applied as setVolume(scale * 10). */
    @Volatile private var volumeScale: Double = 1.0
    fun setVolumeScale(scale: Double) { volumeScale = scale; remoteTrack?.setVolume(10.0 * scale) }
    fun replayLast() = recorder.replayLast()
    fun replayClip(id: Long) = recorder.replay(id)
    fun getHasClip(): Boolean = recorder.hasClip
    fun getClips(): StateFlow<List<VoiceRecorder.ClipMeta>> = recorder.list
    fun getPlayback(): StateFlow<VoiceRecorder.Playback?> = recorder.playback
    var onOwnClip: ((ByteArray) -> Unit)?
        get() = recorder.onOwnClip
        set(value) { recorder.onOwnClip = value }

    /** Live microphone level from the shared capture pipeline. */
    val micLevel: StateFlow<Float> get() = sharedMicLevel

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedSpeakerphone = false

    fun connect(channel: String) {
        // A closed engine never reconnects, and a second connect() after the peer connection
        // exists does nothing.
        if (pc != null || closed) return
        channelId = channel

        // The current routing is captured before it is overridden, so close() can put it back.
        savedAudioMode = audioManager.mode
        savedSpeakerphone = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = true

        // Feed the shared pipeline's captured mic PCM into the clip recorder; a receive-only engine
        // sends no audio and records none of its own.
        if (!recvOnly) micTap = micFeed

        // The signaling collector starts before the first offer is sent, so the Answer and ICE
        // that follow have a receiver.
        pump = scope.launch { collectSignaling() }
        attemptConnect()
    }

    private fun attemptConnect() {
        if (closed) return
        _state.value = State.CONNECTING

        // Tear down any half-open peer connection from a previous attempt and
        // reset per-handshake state, then build fresh + resend our offer.
        pc?.dispose()
        pc = null // signaling that arrives before the new one is built finds no peer connection
        // Parked candidates and the readiness flag belong to the old remote description. Keeping
        // them would feed stale ICE into the new connection.
        synchronized(pendingRemoteIce) {
            pendingRemoteIce.clear()
            remoteReady = false
        }
        synchronized(renegLock) { pendingRenegOffer = null } // belongs to the collapsed pc — dropped with it
        scope.launch(Dispatchers.IO) {
            if (closed) return@launch // torn down before this ran
            val factory = sharedFactory(context)
            val iceServers = iceServers()
            val config = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            val newPc = factory.createPeerConnection(config, pcObserver)
            // A null peer connection goes straight to FAILED and is not retried.
            if (newPc == null) {
                Log.e("VoiceEngine", "createPeerConnection returned null")
                _state.value = State.FAILED
                return@launch
            }
            // close() may have run while createPeerConnection was in progress on the IO thread.
            // Dispose here so a closed engine never keeps a live peer connection. The check and the
            // assignment hold the lock that close() takes, so close() sees and disposes what is set.
            synchronized(this@VoiceEngine) {
                if (closed) { newPc.dispose(); return@launch }
                pc = newPc
            }
            if (recvOnly) {
                // Receive-only: no microphone track, nothing sent.
                newPc.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
                )
            } else {
                val track = sharedMicTrack(factory)
                track.setEnabled(false) // gate closed until setMicEnabled(true)
                micTrack = track
                newPc.addTrack(track, listOf("syvirio"))
            }
            createOffer()
        }
        // Watchdog: if this attempt is still connecting after 15 s, retry.
        val attempt = retries
        scope.launch {
            delay(15_000L)
            if (!closed && retries == attempt && _state.value == State.CONNECTING) {
                retryOrFail("connection timed out")
            }
        }
    }

    private fun retryOrFail(reason: String) {
        if (closed) return
        // Allows 4 retries, so 5 attempts in all. If every attempt times out, FAILED comes after
        // about 5 × 15 s + 4 × 1.5 s = 81 s.
        if (retries < 4) {
            retries += 1
            Log.w("VoiceEngine", "voice $reason — retry $retries/4")
            scope.launch {
                delay(1_500L)
                if (!closed) attemptConnect()
            }
        } else {
            Log.w("VoiceEngine", "voice $reason — giving up after $retries retries")
            _state.value = State.FAILED
        }
    }

    private fun iceServers(): List<PeerConnection.IceServer> {
        val list = mutableListOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        )
        // Optional TURN relay when credentials were provided.
        turn?.takeIf { it.urls.isNotEmpty() }?.let { t ->
            list.add(
                PeerConnection.IceServer.builder(t.urls)
                    .setUsername(t.username)
                    .setPassword(t.password)
                    .createIceServer(),
            )
        }
        return list
    }

    fun setMicEnabled(enabled: Boolean) {
        micTrack?.setEnabled(enabled)
    }

    fun close() {
        synchronized(this) { closed = true }
        if (micTap === micFeed) micTap = null
        pump?.cancel()
        micTrack?.setEnabled(false)
        pc?.dispose()
        pc = null
        // micTrack/micSource belong to the process-wide cached capture pipeline
        // (see sharedMicTrack) — never dispose them here. Enablement alone
        // gates transmission.
        micTrack = null
        micSource = null
        // Restore the audio routing saved in connect().
        audioManager.isSpeakerphoneOn = savedSpeakerphone
        audioManager.mode = savedAudioMode
        _state.value = State.IDLE
    }

    // ---- offer / answer ----

    private fun createOffer() {
        val pc = pc ?: return
        pc.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(SdpAdapter(), desc)
                val raw = client.json.encodeToString(SdpMsg.serializer(), SdpMsg(channelId, desc.description))
                client.sendEnvelope(Envelope(client.nextSeq(), System.currentTimeMillis(), MsgType.OFFER, client.json.parseToJsonElement(raw)))
            }
            override fun onCreateFailure(error: String) {
                Log.e("VoiceEngine", "createOffer failed: $error")
                // An offer that cannot be created also goes to FAILED without a retry.
                _state.value = State.FAILED
            }
        }, MediaConstraints())
    }

    /** Apply a remote Offer and send our Answer. */
    private fun applyRemoteAndAnswer(sdp: String) {
        val p = pc ?: return
        // Never renegotiate outside `stable`: park the offer until the
        // handshake returns to stable; onSignalingChange applies it then.
        synchronized(renegLock) {
            // The state check and the parking happen under renegLock. This pairs with the
            // take-and-clear in onSignalingChange, so an offer parked now is seen on the next
            // stable transition.
            if (p.signalingState() != PeerConnection.SignalingState.STABLE) {
                Log.w("VoiceEngine", "renegotiation queued — not stable: ${p.signalingState()}")
                // Only the newest parked offer is kept; an earlier one still waiting is
                // overwritten.
                pendingRenegOffer = sdp
                return
            }
        }
        p.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                flushRemoteIce()
                p.createAnswer(object : SdpAdapter() {
                    override fun onCreateSuccess(desc: SessionDescription) {
                        p.setLocalDescription(SdpAdapter(), desc)
                        val raw = client.json.encodeToString(SdpMsg.serializer(), SdpMsg(channelId, desc.description))
                        client.sendEnvelope(Envelope(client.nextSeq(), System.currentTimeMillis(), MsgType.ANSWER, client.json.parseToJsonElement(raw)))
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /** Apply an Answer to our Offer. */
    private fun applyRemoteAnswer(sdp: String) {
        val pc = pc ?: return
        pc.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() = flushRemoteIce()
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    private fun flushRemoteIce() {
        // Set before flushing, so candidates that arrive after this point are added directly and
        // not parked. The collector parks candidates under the same lock, so none lands mid-flush.
        synchronized(pendingRemoteIce) {
            remoteReady = true
            // If pc is null here, the parked candidates are dropped by the clear below.
            for (c in pendingRemoteIce) pc?.addIceCandidate(c)
            pendingRemoteIce.clear()
        }
    }

    // ---- signaling inbound ----

    private suspend fun collectSignaling() {
        client.incoming.collect { env ->
            when (env.type) {
                MsgType.ICE -> {
                    val ice = runCatching {
                        client.json.decodeFromJsonElement(IceMsg.serializer(), env.payload)
                    }.getOrNull() ?: return@collect
                    // Signaling is shared, so candidates and SDP for other channels are ignored.
                    if (ice.channel_id != channelId) return@collect
                    val cand = IceCandidate(ice.sdp_mid, ice.sdp_mline_index, ice.candidate)
                    // Candidates are added only after a remote description is set. Earlier ones
                    // wait in pendingRemoteIce until flushRemoteIce.
                    synchronized(pendingRemoteIce) { if (remoteReady) pc?.addIceCandidate(cand) else pendingRemoteIce.add(cand) }
                }
                MsgType.OFFER -> decodeSdp(env)?.let { if (it.channel_id == channelId) applyRemoteAndAnswer(it.sdp) }
                MsgType.ANSWER -> decodeSdp(env)?.let { if (it.channel_id == channelId) applyRemoteAnswer(it.sdp) }
                else -> Unit
            }
        }
    }

    private fun decodeSdp(env: Envelope): SdpMsg? = runCatching {
        client.json.decodeFromJsonElement(SdpMsg.serializer(), env.payload)
    }.getOrNull()

    // ---- WebRTC observers ----

    private val pendingRemoteIce = ArrayList<IceCandidate>()
    private val renegLock = Any()

    // Last renegotiation offer that arrived mid-negotiation; applied once
    // the handshake returns to stable.
    private var pendingRenegOffer: String? = null
    private var remoteReady = false
    private var pump: Job? = null
    private var retries = 0
    private var closed = false


    private val pcObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            val raw = client.json.encodeToString(
                IceMsg.serializer(),
                IceMsg(channelId, c.sdp, c.sdpMid ?: "", c.sdpMLineIndex),
            )
            client.sendEnvelope(Envelope(client.nextSeq(), System.currentTimeMillis(), MsgType.ICE, client.json.parseToJsonElement(raw)))
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    // A successful connection restores the full budget of 4 retries for later
                    // failures.
                    retries = 0
                    _state.value = State.CONNECTED
                }
                // Only FAILED triggers a rebuild; DISCONNECTED is left alone.
                PeerConnection.PeerConnectionState.FAILED -> retryOrFail("ICE failed")
                // Don't drop an established connection back to CONNECTING.
                PeerConnection.PeerConnectionState.CONNECTING -> {
                    // CONNECTED is held while the peer connection reports CONNECTING again.
                    if (_state.value != State.CONNECTED) _state.value = State.CONNECTING
                }
                else -> Unit
            }
        }

        override fun onRenegotiationNeeded() = Unit

        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track()
            if (track is AudioTrack) {
                // The most recent remote audio track replaces the stored one, so later
                // setVolumeScale calls act on it.
                remoteTrack = track
                track.setVolume(volumeScale * 10.0)
                // Record incoming audio for clips.
                track.addSink(recorder)
                Log.d("VoiceEngine", "remote audio track volume set to ${volumeScale * 10.0}")
            }
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState) {
            if (s == PeerConnection.SignalingState.STABLE) {
                // A renegotiation offer that arrived mid-negotiation gets
                // applied here, on the stable transition.
                val pending = synchronized(renegLock) {
                    // Reads and clears in one locked step, so a given offer is applied at most
                    // once.
                    val o = pendingRenegOffer; pendingRenegOffer = null; o
                }
                if (pending != null) applyRemoteAndAnswer(pending)
            }
        }
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(c: Array<IceCandidate>) = Unit
        override fun onAddStream(s: MediaStream) = Unit
        override fun onRemoveStream(s: MediaStream) = Unit
        override fun onDataChannel(d: DataChannel) = Unit
        override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) = Unit
    }

    private var pc: PeerConnection? = null
    private var micSource: AudioSource? = null
    private var micTrack: AudioTrack? = null
    private var remoteTrack: AudioTrack? = null
    private var channelId: String = ""

    companion object {
        // Process-wide shared audio path: one factory and one capture pipeline,
        // created once and reused by every engine. Each engine only attaches
        // its own PeerConnection; microphone enablement remains the transmit gate.
        @Volatile private var factory: PeerConnectionFactory? = null
        private var cachedMicSource: AudioSource? = null
        private var cachedMicTrack: AudioTrack? = null

        // Live microphone level taken from the shared pipeline.
        private val sharedMicLevel = MutableStateFlow(0f)

        // Receives the shared pipeline's captured PCM while an engine is connected.
        @Volatile private var micTap: ((ByteArray, Int, Int) -> Unit)? = null

        private fun rmsOf(pcm: ByteArray): Float {
            // An empty or one-byte buffer holds no complete sample and reads as silence.
            if (pcm.size < 2) return 0f
            var sum = 0.0; var n = 0
            var i = 0
            // Steps two bytes at a time, so an odd trailing byte is ignored.
            while (i + 1 < pcm.size) {
                // Decodes one 16-bit little-endian signed sample. The low byte is masked to 0..255
                // and the high byte keeps its sign through shl 8, so bytes 0x00,0x80 give -32768
                // (-1.0) and 0xFF,0x7F give 32767 (about 0.99997).
                val s = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toDouble() / 32768.0
                sum += s * s; n++
                i += 2
            }
            // Result is the RMS of the normalised samples, from 0.0 (silence) up to 1.0 (constant
            // full-scale input). For samples 0.5 and -0.5 it is 0.5.
            return if (n == 0) 0f else Math.sqrt(sum / n).toFloat()
        }

        /**
         * Create the shared factory and microphone track ahead of time.
         * Does not turn the microphone on; failures are ignored.
         */
        fun prewarm(context: Context) {
            runCatching {
                val f = sharedFactory(context.applicationContext)
                // This also builds the factory, so a later connect() only attaches a peer
                // connection.
                sharedMicTrack(f)
            }
        }

        // Build the shared microphone source+track once and reuse it.
        private fun sharedMicTrack(factory: PeerConnectionFactory): AudioTrack = cachedMicTrack ?: synchronized(VoiceEngine) {
            // The second check inside the lock stops two threads that both saw null from each
            // creating a source and track.
            cachedMicTrack ?: run {
                val src = factory.createAudioSource(MediaConstraints())
                cachedMicSource = src
                factory.createAudioTrack("mic", src).also { cachedMicTrack = it }
            }
        }

        // Build the process factory once and reuse it.
        private fun sharedFactory(context: Context): PeerConnectionFactory = factory ?: synchronized(VoiceEngine) {
            factory ?: run {
                // initialize must run before the builder, and it runs once because it sits inside
                // the lock with the null check.
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
                )
                val adm = JavaAudioDeviceModule.builder(context.applicationContext)
                    // Use Android's hardware echo canceller and noise suppressor.
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    // Publish the mic level and hand captured frames to the tap.
                    .setSamplesReadyCallback { samples ->
                        sharedMicLevel.value = rmsOf(samples.data)
                        // micTap lives in the companion, so one callback serves the whole process.
                        // The latest sending engine's connect() sets it, and that engine's close()
                        // clears it. Reading it
                        // once through ?.invoke means a concurrent clear cannot cause a null call.
                        micTap?.invoke(samples.data, samples.sampleRate, samples.channelCount)
                    }
                    .createAudioDeviceModule()
                // factory is published only after the audio device module and the factory are
                // fully built.
                PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory().also { factory = it }
            }
        }
    }

}
