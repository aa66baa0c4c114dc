/*
 * Runs one talk channel with a sending VoiceEngine, plus any number of receive-only monitor
 * engines, over a shared SignalingClient. enter, startMonitor, stopMonitor and the PTT methods
 * send JOIN, LEAVE, REQUEST_TALK and TALK_RELEASED envelopes. The init block collects the client's
 * state and incoming flows to resend joins after a reconnect, track who is talking, play roger
 * tones and start SOS passthrough. Each change of volume, mute, talker or SOS state goes through
 * applyDucking, which rewrites every monitor engine's gain. Call close() to leave all channels and
 * release the tones.
 */
package com.syvirio.ui

import android.content.Context
import com.syvirio.signaling.ChannelInfo
import com.syvirio.signaling.ChannelMsg
import com.syvirio.signaling.Envelope
import com.syvirio.signaling.IncomingSosMsg
import com.syvirio.signaling.MsgType
import com.syvirio.signaling.SignalingClient
import com.syvirio.signaling.TalkDeniedMsg
import com.syvirio.signaling.TalkGrantedMsg
import com.syvirio.signaling.TalkReleasedMsg
import com.syvirio.signaling.TurnCreds
import com.syvirio.voice.VoiceEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 房間工作階段：一個可發言的本頻（enter）加上多個只收聽的監聽頻（startMonitor）。
 */
class RoomSession(
    private val context: Context,
    internal val client: SignalingClient,
    private val scope: CoroutineScope,
    private val turn: TurnCreds?,
) {
    /**
     * Per-channel user volume for monitors; a channel with no entry is treated as 1.0 by
     * applyDucking.
     */
    private val _monitorVolumes = MutableStateFlow<Map<String, Float>>(emptyMap())
    val monitorVolumes: StateFlow<Map<String, Float>> = _monitorVolumes.asStateFlow()

    /** RoomScreen 是否在前景；在前景時本頻的 roger tone 不在此播放。 */
    var roomScreenActive: Boolean = false

    /**
     * Monitor ids that are kept connected but given gain 0, unless they are in SOS passthrough.
     */
    private val _monitorMuted = MutableStateFlow<Set<String>>(emptySet())
    val monitorMuted: StateFlow<Set<String>> = _monitorMuted.asStateFlow()

    /**
     * Channels currently in SOS passthrough; ids are added by triggerSosPassthrough and removed by
     * its timer 15 seconds later.
     */
    private val _monitorSos = MutableStateFlow<Set<String>>(emptySet())
    val monitorSos: StateFlow<Set<String>> = _monitorSos.asStateFlow()

    /** 各頻 SOS 旁路的自動清除 job——再觸發即重置 15 秒。 */
    private val sosClearJobs = mutableMapOf<String, Job>()

    /** 某頻 SOS → 立刻進旁路（1.0）並排程 15 秒後自動清除；再來一發就重置。 */
    private fun triggerSosPassthrough(channelId: String) {
        // Cancelling the earlier timer first stops it from clearing a newer SOS early, so a second
        // SOS restarts the full 15 seconds.
        sosClearJobs.remove(channelId)?.cancel()
        _monitorSos.value = _monitorSos.value + channelId
        applyDucking()
        // The job is stored so a repeat SOS can cancel it; when it finishes it removes itself and
        // recomputes gains.
        sosClearJobs[channelId] = scope.launch {
            delay(15_000)
            _monitorSos.value = _monitorSos.value - channelId
            sosClearJobs.remove(channelId)
            applyDucking()
        }
    }

    /** 監聽頻增益：SOS 旁路 1.0 > 靜音 0.0 > 使用者音量（本頻有人發言時 ×0.3）。 */
    private fun applyDucking() {
        // Only talk on this session's own talk channel ducks the monitors; talk on a monitor
        // channel does not. Example: volume 0.5 while the talk channel is speaking gives 0.5 × 0.3
        // = 0.15.
        val speaking = channelId != null && _activeTalkers.value.contains(channelId)
        val duck = if (speaking) 0.3 else 1.0
        val vols = _monitorVolumes.value
        val muted = _monitorMuted.value
        val sos = _monitorSos.value
        monitors.forEach { (chId, eng) ->
            val gain = when {
                // The branch order sets the precedence: SOS before mute before volume, so a muted
                // channel in SOS still plays at 1.0.
                chId in sos -> 1.0            // SOS 旁路 → 蓋 duck 與靜音
                chId in muted -> 0.0
                else -> (vols[chId] ?: 1f) * duck
            }
            eng.setVolumeScale(gain)
        }
    }

    /** 設某頻監聽音量（限制在 0–1）。 */
    fun setMonitorVolume(channelId: String, volume: Float) {
        // Example: 1.4 is stored as 1.0 and -0.2 as 0.0.
        val v = volume.coerceIn(0f, 1f)
        _monitorVolumes.value = _monitorVolumes.value + (channelId to v)
        applyDucking()
    }

    /** 靜音某頻監聽（不退頻——持續收聽但不出聲；SOS 旁路仍會出聲）。 */
    fun setMonitorMuted(channelId: String, muted: Boolean) {
        // A mute or volume for a channel that is not monitored is still stored, and it takes
        // effect once that channel is monitored.
        _monitorMuted.value =
            if (muted) _monitorMuted.value + channelId else _monitorMuted.value - channelId
        applyDucking()
    }

    /** 目前本頻；null = 未入頻。 */
    private val _activeChannel = MutableStateFlow<String?>(null)
    val activeChannel: StateFlow<String?> = _activeChannel.asStateFlow()

    /** 目前有人發言的頻道（本頻與監聽頻）。 */
    private val _activeTalkers = MutableStateFlow<Set<String>>(emptySet())
    val activeTalkers: StateFlow<Set<String>> = _activeTalkers.asStateFlow()

    /** 本頻 RequestTalk 被拒的原因；null = 無拒絕。 */
    private val _talkDenied = MutableStateFlow<String?>(null)
    val talkDenied: StateFlow<String?> = _talkDenied.asStateFlow()

    /** 清除拒絕原因。 */
    fun clearTalkDenied() { _talkDenied.value = null }

    /** 本頻（uplink）引擎；null = 尚未入頻。 */
    var voice: VoiceEngine? = null
        private set

    /** 目前本頻 id（= voice 頻；null = 無本頻）。 */
    var channelId: String? = null
        private set

    // monitor slots：id → engine（只收不送）。
    private val monitors = mutableMapOf<String, VoiceEngine>()

    private val _monitored = MutableStateFlow<Set<String>>(emptySet())
    val monitored: StateFlow<Set<String>> = _monitored.asStateFlow()

    /** 監聽頻 id 的快照。 */
    fun monitorIds(): Set<String> = monitors.keys.toSet()

    /** id 目前是否在監聽中。 */
    fun isMonitoring(channelId: String): Boolean = monitors.containsKey(channelId)

    /**
     * 進入/切換本頻；已在此頻且引擎存在則不動作。原本頻改為監聽。
     */
    fun enter(channel: ChannelInfo) {
        // Re-entering the current channel is a no-op only while its engine exists; otherwise the
        // channel is rebuilt.
        if (channel.id == channelId && voice != null) return
        // 此頻先自監聽移除（現為本頻）。
        stopMonitor(channel.id)
        val oldBattle = channelId
        // 釋放舊本頻引擎。
        voice?.close()
        voice = null
        // channelId must be null before startMonitor(oldBattle), because startMonitor returns
        // early for the current talk channel.
        channelId = null
        _activeChannel.value = null
        // 舊本頻降為監聽。
        if (oldBattle != null && oldBattle != channel.id) startMonitor(oldBattle)

        channelId = channel.id
        _activeChannel.value = channel.id
        // The payload is built by encoding ChannelMsg to a string and then parsing it back into a
        // JsonElement for the Envelope.
        client.sendEnvelope(Envelope(client.nextSeq(), System.currentTimeMillis(), MsgType.JOIN,
            client.json.parseToJsonElement(
                client.json.encodeToString(ChannelMsg.serializer(), ChannelMsg(channel.id)))))
        // The sending engine is created and connected only after JOIN has been sent.
        voice = VoiceEngine(context, client, scope, turn).also { it.connect(channel.id) }
    }

    /** 離開本頻：LeaveChannel + 釋放引擎。 */
    private fun leaveCurrent() {
        // LEAVE is sent only when there is a talk channel; the engine and state below are cleared
        // either way.
        channelId?.let { id ->
            client.sendEnvelope(Envelope(client.nextSeq(), System.currentTimeMillis(), MsgType.LEAVE,
                client.json.parseToJsonElement(
                    client.json.encodeToString(ChannelMsg.serializer(), ChannelMsg(id)))))
            // No TalkReleased comes for a channel that was left.
            _activeTalkers.value = _activeTalkers.value - id
        }
        voice?.close()
        voice = null
        channelId = null
        _activeChannel.value = null
    }

    /** 加入監聽：JoinChannel + 連接只收聽的引擎。 */
    fun startMonitor(channelId: String) {
        // This skips the talk channel and channels already monitored, so no duplicate JOIN or
        // engine is created.
        if (channelId == this.channelId || monitors.containsKey(channelId)) return
        client.sendEnvelope(Envelope(client.nextSeq(), System.currentTimeMillis(), MsgType.JOIN,
            client.json.parseToJsonElement(
                client.json.encodeToString(ChannelMsg.serializer(), ChannelMsg(channelId)))))
        monitors[channelId] = VoiceEngine(context, client, scope, turn, recvOnly = true)
            .also { it.connect(channelId) }
        _monitored.value = monitors.keys.toSet()
        applyDucking()   // 剛開的頻套用目前增益
    }

    /** 停止監聽：釋放引擎 + LeaveChannel。 */
    fun stopMonitor(channelId: String) {
        // An unmonitored id returns here without sending LEAVE, which is why enter can call this
        // without checking first.
        val eng = monitors.remove(channelId) ?: return
        eng.close()
        client.sendEnvelope(Envelope(client.nextSeq(), System.currentTimeMillis(), MsgType.LEAVE,
            client.json.parseToJsonElement(
                client.json.encodeToString(ChannelMsg.serializer(), ChannelMsg(channelId)))))
        // No applyDucking is needed here, because the removed engine is already closed.
        _monitored.value = monitors.keys.toSet()
    }

    /** 收聽清單切換：本頻則退出，其他頻加入/退出監聽。 */
    fun toggleMonitor(channelId: String) =
        if (channelId == this.channelId) leaveCurrent()
        else if (monitors.containsKey(channelId)) stopMonitor(channelId) else startMonitor(channelId)

    /**
     * 按下 PTT：開麥 → RequestTalk。伺服器回 TalkGranted/TalkDenied；Denied 時收回麥克風。
     * 僅在本頻引擎已連線時生效。
     */
    fun battlePttDown() {
        val v = voice ?: return
        // PTT does nothing until the sending engine reports CONNECTED.
        if (v.state.value != VoiceEngine.State.CONNECTED) return
        // The mic opens before the server answers; the TALK_DENIED handler closes it again if the
        // request is refused.
        v.setMicEnabled(true)
        channelId?.let { id ->
            client.sendEnvelope(Envelope(client.nextSeq(), System.currentTimeMillis(), MsgType.REQUEST_TALK,
                client.json.parseToJsonElement(
                    client.json.encodeToString(ChannelMsg.serializer(), ChannelMsg(id)))))
        }
    }

    /** 放開 PTT：關麥 + TalkReleased 通知。 */
    fun battlePttUp() {
        // The mic is closed even when there is no talk channel; TALK_RELEASED is sent only when
        // there is one.
        voice?.setMicEnabled(false)
        channelId?.let { id ->
            client.sendEnvelope(Envelope(client.nextSeq(), System.currentTimeMillis(), MsgType.TALK_RELEASED,
                client.json.parseToJsonElement(
                    client.json.encodeToString(ChannelMsg.serializer(), ChannelMsg(id)))))
        }
    }

    /** roger tone（prefix/suffix/alarm + ident）；建構時初始化、close() 時釋放。 */
    private val tones = RogerTones().also { it.init() }

    init {
        // 背景預熱語音引擎，入頻時不必再初始化。
        scope.launch(Dispatchers.IO) { VoiceEngine.prewarm(context) }
        // WS 重連 open → 把所有 join 重送。
        var sawOpen = false
        // The first OPEN only sets sawOpen. Each later OPEN, after a reconnect, resends JOIN for
        // the talk channel and every monitor after 800 ms.
        scope.launch {
            client.state.collect { st ->
                if (st == SignalingClient.State.OPEN) {
                    // The talk channel is read before the delay, but the monitor keys are read
                    // after it, so a monitor added during the wait is rejoined too.
                    val ch = channelId
                    if (sawOpen && (ch != null || monitors.isNotEmpty())) {
                        // Because collect handles one value at a time, this delay holds up the
                        // handling of the next state value.
                        delay(800)
                        ch?.let {
                            client.sendEnvelope(Envelope(client.nextSeq(),
                                System.currentTimeMillis(), MsgType.JOIN,
                                client.json.parseToJsonElement(client.json
                                    .encodeToString(ChannelMsg.serializer(), ChannelMsg(it)))))
                        }
                        monitors.keys.forEach { id ->
                            client.sendEnvelope(Envelope(client.nextSeq(),
                                System.currentTimeMillis(), MsgType.JOIN,
                                client.json.parseToJsonElement(client.json
                                    .encodeToString(ChannelMsg.serializer(), ChannelMsg(id)))))
                        }
                    }
                    // This is set on every OPEN, so only the very first connection skips the
                    // rejoin.
                    sawOpen = true
                }
            }
        }
        // 廣播 → 發言狀態、roger tone 與 SOS 旁路。
        scope.launch {
            // Each branch decodes inside runCatching, so a payload that fails to decode is dropped
            // silently.
            client.incoming.collect { env ->
                when (env.type) {
                    MsgType.TALK_GRANTED -> runCatching {
                        client.json.decodeFromJsonElement(TalkGrantedMsg.serializer(), env.payload)
                    }.getOrNull()?.let { g ->
                        // 只處理本頻與監聽頻。
                        if (g.channel_id == channelId || monitors.containsKey(g.channel_id)) {
                            // Grants for channels that are neither talk nor monitored are ignored
                            // entirely.
                            _activeTalkers.value = _activeTalkers.value + g.channel_id
                            // 本頻：RoomScreen 不在前景時播 prefix/alarm；監聽頻播 ident。
                            if (g.channel_id == channelId) { if (!roomScreenActive) {
                                // A monitor channel's ident index is its hashCode masked
                                // non-negative, mod 8. Example: hashCode -5 becomes 2147483643,
                                // and 2147483643 % 8 = 3.
                                if (g.sos) tones.alarm() else tones.prefix() } }
                            else tones.ident(
                                (g.channel_id.hashCode() and Int.MAX_VALUE) % 8)
                            applyDucking()  // 發言狀態改變 → 重新套用增益
                        }
                    }
                    // Denials are not checked against any channel id; any TALK_DENIED sets the
                    // reason and closes the sending mic.
                    MsgType.TALK_DENIED -> runCatching {
                        client.json.decodeFromJsonElement(TalkDeniedMsg.serializer(), env.payload)
                    }.getOrNull()?.let { d ->
                        // 記下拒絕原因供 UI 顯示。
                        _talkDenied.value = d.reason.ifBlank { "無法取得發話權" }
                        // 被拒時收回本機麥克風。
                        voice?.setMicEnabled(false)
                    }
                    // The suffix plays only for the talk channel, but the talker is removed for
                    // any channel id.
                    MsgType.TALK_RELEASED -> runCatching {
                        client.json.decodeFromJsonElement(TalkReleasedMsg.serializer(), env.payload)
                    }.getOrNull()?.let {
                        // 本頻結尾音；RoomScreen 在前景時不在此播放。
                        if (it.channel_id == channelId && !roomScreenActive) tones.suffix()
                        _activeTalkers.value = _activeTalkers.value - it.channel_id
                        applyDucking()  // 發言狀態改變 → 重新套用增益
                    }
                    MsgType.SOS -> runCatching {
                        client.json.decodeFromJsonElement(IncomingSosMsg.serializer(), env.payload)
                    }.getOrNull()?.let { s ->
                        // 本頻與監聽頻的 SOS 觸發 15 秒旁路；空 channel_id 丟棄。
                        if (s.channel_id.isBlank()) return@let
                        // Both a blank id and an id that is neither talk nor monitored are
                        // ignored.
                        val sid = s.channel_id
                        if (sid == channelId || monitors.containsKey(sid)) triggerSosPassthrough(sid)
                    }
                }
            }
        }
    }

    /** 全部釋放：停止所有監聽、離開本頻、釋放 tone。 */
    fun close() {
        // The keys are copied first because stopMonitor removes entries from monitors while this
        // loop runs.
        monitors.keys.toList().forEach { stopMonitor(it) }
        // leaveCurrent sends LEAVE for the talk channel and closes its engine after all monitors
        // are gone.
        leaveCurrent()
        // After release, the collectors launched in init can still call tones while scope is
        // active.
        tones.release()
    }
}
