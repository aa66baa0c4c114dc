/*
 * Builds one channel's screen from two sources: the signaling envelopes it collects while the
 * channel id stays the same, and the RoomSession's voice engine when that session's active channel
 * is this one. The collector keeps chat lines, finished attachments and the floor state in state
 * remembered per channel id. On each grant or release, it also starts or ends a clip on the engine
 * and plays a tone. Outgoing chat, SOS and photo chunks go straight through SignalingClient.send,
 * while talking goes through the session's battlePttDown and battlePttUp. On every recomposition,
 * the feed merges messages, attachments and the engine's clips and orders them by time.
 */
package com.syvirio.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.syvirio.auth.ClipsApi
import com.syvirio.chat.ReceivedAttachment
import com.syvirio.signaling.AttachmentMsg
import com.syvirio.signaling.ChannelInfo
import com.syvirio.signaling.ChatMessage
import com.syvirio.signaling.Envelope
import com.syvirio.signaling.MsgType
import com.syvirio.signaling.SignalingClient
import com.syvirio.signaling.SosMsg
import com.syvirio.signaling.TalkGrantedMsg
import com.syvirio.signaling.TalkReleasedMsg
import com.syvirio.voice.VoiceRecorder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

/**
 * 頻道畫面：上方頻道名與返回；中間依時間混排的文字、照片與語音（[FeedRow]）；下方訊息輸入、
 * 傳照片、講話權狀態與 PTT（按住說話）、重播上一段，右上角 SOS。
 * 在前景時本頻的 roger tone 由此畫面播放（[RoomSession.roomScreenActive]）；自己的語音上傳到伺服器的錄音區。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomScreen(
    channel: ChannelInfo,
    me: String,
    myName: String,
    httpBase: String,
    room: RoomSession,
    signaling: SignalingClient,
    nameById: Map<String, String>,
    onBack: () -> Unit,
    broadcastAllowed: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on channel.id, so showing another channel in place starts with empty lists, a fresh
    // assembler and a free floor; text and viewing below have no key and carry over from one
    // channel to the next.
    val messages = remember(channel.id) { mutableStateListOf<ChatMessage>() }
    val attachments = remember(channel.id) { mutableStateListOf<ReceivedAttachment>() }
    val assembler = remember(channel.id) { ReceivedAttachment.Assembler() }
    // Only TALK_GRANTED and TALK_RELEASED for this channel change it, so a floor already held when
    // the screen opens reads as free until the next grant or release arrives.
    var floor by remember(channel.id) { mutableStateOf<Floor>(Floor.Free) }
    var text by remember { mutableStateOf("") }
    var viewing by remember { mutableStateOf<ReceivedAttachment?>(null) }
    // The screen's own tones, alive exactly as long as the screen.
    val tones = remember { RogerTones().also { it.init() } }
    // No key, so one tone instance serves every channel shown here, and it is released only when
    // the screen leaves composition.
    DisposableEffect(Unit) { onDispose { tones.release() } }
    // Names the sender with the newest nameById, also inside the long-running collector below.
    val nameOf by rememberUpdatedState { id: String -> nameById[id] ?: if (id == me) myName else id }

    // The engine of this channel; read again when the session's active channel changes.
    val active by room.activeChannel.collectAsState()
    // Null unless the session's active channel is this one, so clips, playback, the mic level and
    // both replay actions go quiet while the session is on another channel.
    val voice = room.voice?.takeIf { active == channel.id }
    // Keyed on voice so that a new engine gets new subscriptions; with no engine, a throwaway flow
    // gives an empty list, no playback and level 0.
    val clips by remember(voice) { voice?.getClips() ?: MutableStateFlow(emptyList()) }.collectAsState()
    val playback by remember(voice) { voice?.getPlayback() ?: MutableStateFlow(null) }.collectAsState()
    val micLevel by remember(voice) { voice?.micLevel ?: MutableStateFlow(0f) }.collectAsState()

    // First show: make this the session's talking channel, so PTT has an engine.
    LaunchedEffect(channel.id) { if (room.activeChannel.value != channel.id) room.enter(channel) }
    // Own clips go to the server's clip store of this channel.
    DisposableEffect(voice) {
        // Uploads run in the screen's own coroutine scope, so one still in flight is cancelled
        // when the screen leaves; onDispose clears the hook when voice changes, so the old engine
        // keeps no reference to this screen.
        voice?.onOwnClip = { wav -> scope.launch { ClipsApi.upload(httpBase, channel.id, me, wav) } }
        onDispose { voice?.onOwnClip = null }
    }
    LaunchedEffect(channel.id) {
        // A payload that fails to decode gives null, and the ?. chains below then skip that
        // envelope instead of ending the collector with an exception.
        fun <T> Envelope.read(ser: KSerializer<T>): T? =
            runCatching { signaling.json.decodeFromJsonElement(ser, payload) }.getOrNull()
        // Checks room.channelId at the moment of each event, not the voice read during
        // composition, because this collector outlives recompositions; a grant with no matching
        // engine still moves the floor and plays a tone.
        fun engine() = room.voice?.takeIf { room.channelId == channel.id }
        signaling.incoming.collect { env ->
            when (env.type) {
                // Each branch drops payloads whose channel_id differs from this channel's, and
                // types other than these four fall through the when untouched.
                MsgType.CHAT -> env.read(ChatMessage.serializer())?.takeIf { it.channel_id == channel.id }
                    ?.let { messages += it }
                // An attachment is appended only when add returns non-null; envelopes that give
                // null add nothing to the feed.
                MsgType.ATTACHMENT -> env.read(AttachmentMsg.serializer())?.takeIf { it.channel_id == channel.id }
                    ?.let { assembler.add(it) }?.let { attachments += it }
                // Example: a grant whose user_id equals me sets Floor.Mine, begins a clip with
                // isSelf true and plays the prefix tone, or the alarm instead when sos is set; any
                // other user_id gives Floor.Other with that id.
                MsgType.TALK_GRANTED -> env.read(TalkGrantedMsg.serializer())?.takeIf { it.channel_id == channel.id }?.let { g ->
                    floor = if (g.user_id == me) Floor.Mine else Floor.Other(g.user_id)
                    engine()?.beginClip(nameOf(g.user_id), isSelf = g.user_id == me)
                    if (g.sos) tones.alarm() else tones.prefix()
                }
                // Any release on this channel frees the floor whatever user_id it names; the clip
                // is ended before the suffix tone plays.
                MsgType.TALK_RELEASED -> env.read(TalkReleasedMsg.serializer())?.takeIf { it.channel_id == channel.id }?.let {
                    floor = Floor.Free
                    engine()?.endClip()
                    tones.suffix()
                }
            }
        }
    }

    // The picked image is read off the main thread and sent as Attachment chunks under a fresh id.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            // A failure while opening or reading the URI, or a null stream, ends the launch
            // without sending anything; the whole image is held in memory before chunking.
            val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                ?: return@launch
            // A type starting with image/ is kept as is, so image/png stays image/png, while a
            // missing type or one such as application/octet-stream is sent as image/jpeg.
            val mime = context.contentResolver.getType(uri)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
            val id = UUID.randomUUID().toString()
            // Every chunk of this pick carries the same fresh id and an empty name, and the chunks
            // go out one after another from the IO thread.
            ReceivedAttachment.chunks(id, channel.id, "", mime, bytes).forEach { signaling.send(MsgType.ATTACHMENT, it) }
        }
    }

    // The system back gesture and the toolbar arrow both end in the same onBack.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(channel.name.ifBlank { channel.id }) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = {
                    TextButton(onClick = { signaling.send(MsgType.SOS, SosMsg()) }) {
                        // One tap sends SosMsg() with its default fields; nothing here asks for
                        // confirmation.
                        Text("SOS", color = MaterialTheme.colorScheme.error)
                    }
                },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rebuilt on every recomposition; sortedBy is stable, so rows with equal atMs keep the
            // order messages, then attachments, then clips.
            val feed = (messages.map(FeedRow::Msg) + attachments.map(FeedRow::Attach) + clips.map(FeedRow::Voice))
                .sortedBy { it.atMs }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(feed) { row ->
                    when (row) {
                        is FeedRow.Msg -> Text("${nameOf(row.m.sender_id)}：${row.m.text}")
                        is FeedRow.Attach -> Text(
                            "${nameOf(row.a.senderId)}：" + if (row.a.isImage) "[照片]" else "[檔案] ${row.a.name}",
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable(enabled = row.a.isImage) { viewing = row.a },
                        )
                        is FeedRow.Voice -> VoiceRow(row.c, playback?.takeIf { it.id == row.c.id }) { voice?.replayClip(row.c.id) }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("訊息") }, singleLine = true)
                TextButton(onClick = { pick.launch("image/*") }) { Text("照片") }
                // Enabled only for non-blank text; the trimmed text is sent and the field is
                // cleared at once, and the line appears in the feed only when it comes back
                // through incoming, since messages grows only in the collector.
                Button(
                    onClick = {
                        signaling.send(MsgType.CHAT, ChatMessage(channel_id = channel.id, text = text.trim()))
                        text = ""
                    },
                    enabled = text.isNotBlank(),
                ) { Text("送出") }
            }
            Text(
                when (val f = floor) {
                    Floor.Free -> "頻道空閒"
                    Floor.Mine -> "你正在發言"
                    is Floor.Other -> "${nameOf(f.userId)} 發言中"
                },
                style = MaterialTheme.typography.titleSmall,
            )
            // Shown only while the floor is mine; micLevel is used directly as progress, so it is
            // read as a 0 to 1 fraction.
            if (floor == Floor.Mine) LinearProgressIndicator(progress = { micLevel }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // mine only picks the button colour; presses always go to the session, whatever
                // the floor state.
                PttButton(channel, broadcastAllowed, floor == Floor.Mine, room, Modifier.weight(1f))
                // Disabled when there is no engine for this channel or the engine reports no clip,
                // since getHasClip() must be exactly true.
                OutlinedButton(onClick = { voice?.replayLast() }, enabled = voice?.getHasClip() == true) {
                    Text("重播上一段")
                }
            }
        }
    }

    // Decoded once per attachment through remember(a); decodeByteArray gives null for bytes it
    // cannot decode, and that null is passed on to ImageViewerContent as it is.
    viewing?.let { a ->
        val bitmap = remember(a) { BitmapFactory.decodeByteArray(a.bytes, 0, a.bytes.size) }
        Dialog(onDismissRequest = { viewing = null }) {
            Surface(shape = RoundedCornerShape(16.dp)) { ImageViewerContent(bitmap, { viewing = null }, context, a) }
        }
    }
}

/** 按住說話：按下 battlePttDown、放開 battlePttUp；緊急頻道沒有 broadcast 權限時只說明原因。 */
@Composable
private fun PttButton(channel: ChannelInfo, broadcastAllowed: Boolean, mine: Boolean, room: RoomSession, modifier: Modifier) {
    // Only an emergency-priority channel seen without broadcast permission swaps the button for
    // this notice; every other channel gets the working button.
    if (!broadcastAllowed && channel.priority == "emergency") {
        Box(modifier.height(64.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(36.dp)), Alignment.Center) {
            Text("緊急頻道需 broadcast 權限", color = MaterialTheme.colorScheme.error)
        }
    } else {
        // Delegates to the other PttButton overload with down and up callbacks and a colour that
        // turns to error while the floor is mine.
        PttButton({ room.battlePttDown() }, { room.battlePttUp() }, modifier,
            if (mine) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}

/** 一筆語音：說話者、長度、重播鈕；重播中顯示進度。 */
@Composable
private fun VoiceRow(c: VoiceRecorder.ClipMeta, playing: VoiceRecorder.Playback?, onReplay: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Example: a durationMs of 2500 shows as 2.5 秒; format uses the default locale, so the
        // decimal mark can differ by device.
        Text("${c.talker}：語音 %.1f 秒".format(c.durationMs / 1000.0))
        TextButton(onClick = onReplay) { Text("重播") }
        // The bar appears only for the clip whose id matched the current playback, with its
        // fraction as progress.
        playing?.let { LinearProgressIndicator(progress = { it.fraction }, Modifier.weight(1f)) }
    }
}
