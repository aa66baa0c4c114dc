/*
 * Lists the channels of the server's Welcome. The selected tab, which is Favorites, Mine or one
 * org, filters and sorts Welcome.channels, and each row turns taps into the caller's callbacks.
 * Stars and tab aliases arrive as StateFlows, and stars, monitoring and aliases change only
 * through callbacks, while the join-by-code and invite dialogs call MeApi themselves. Besides the
 * selected tab, local state holds only which dialog is open. A PTT bar appears at the bottom while
 * the user is in a battle channel.
 */
package com.syvirio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syvirio.auth.MeApi
import com.syvirio.signaling.ChannelInfo
import com.syvirio.signaling.ChannelMode
import com.syvirio.signaling.RosterEntry
import com.syvirio.signaling.Welcome
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 頻道列表：分頁（最愛／我的頻道／各組織，可改別名）、每頻的星號、監聽（音量／靜音）、
 * 作戰頻（入頻 + 下方 PTT）、邀請，以及上方的後台、我管的頻道、邀請碼加入與伺服器 QR。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelListScreen(
    welcome: Welcome,
    serverUrl: String,
    mode: ConnectionMode,
    roster: List<RosterEntry>,
    monitored: Set<String>,
    activeOnChannel: String?,
    activeTalkers: Set<String>,
    onToggleMonitor: (String) -> Unit,
    onEnter: (ChannelInfo) -> Unit,
    onBattlePttDown: () -> Unit,
    onBattlePttUp: () -> Unit,
    onLogout: () -> Unit,
    onManageChannels: (ChannelInfo) -> Unit,
    canManageMyChannels: Boolean,
    onMyChannels: () -> Unit,
    httpBase: String,
    sessionToken: String,
    onChannelsChanged: () -> Unit,
    starred: StateFlow<Set<String>>,
    onToggleStar: (String, Boolean) -> Unit,
    monitorVolumes: Map<String, Float>,
    monitorMuted: Set<String>,
    monitorSos: Set<String>,
    onMonitorVolume: (String, Float) -> Unit,
    onMonitorMuted: (String, Boolean) -> Unit,
    tabAliases: StateFlow<Map<String, String>>,
    onAliasChange: (String, String) -> Unit,
) {
    val context = LocalContext.current
    // Collecting the flow means a star changed elsewhere re-filters Favorites and redraws the star
    // glyphs.
    val starredIds by starred.collectAsState()
    val aliases by tabAliases.collectAsState()
    // Kept as MutableState objects because they are passed to ChannelListTopBarActions as well as
    // read below.
    val showJoinByCode = remember { mutableStateOf(false) }
    val showQr = remember { mutableStateOf(false) }
    // No invite dialog while the channel id is empty.
    val inviteFor = remember { mutableStateOf(ChannelInfo("")) }
    // The tab whose rename dialog is open; null means no dialog.
    var renaming by remember { mutableStateOf<ChannelTab?>(null) }
    // Either the admin identity kind or the admin capability is enough.
    val isAdmin = welcome.identity?.kind == "admin" || "admin" in welcome.capabilities
    // Favorites and Mine always lead, so the org at index k of welcome.orgs is tab k + 2.
    val tabs = listOf(ChannelTab.Favorites, ChannelTab.Mine) + welcome.orgs.map { ChannelTab.Org(it.id, it.name) }
    var selected by remember { mutableStateOf(0) }
    // Clamped because a new Welcome may bring fewer orgs: with selected 4 and only three tabs, tab
    // 2 is shown.
    val tab = tabs[selected.coerceIn(tabs.indices)]
    val channels = welcome.channels.filter { ch ->
        when (tab) {
            // A starred id missing from welcome.channels shows nothing here.
            ChannelTab.Favorites -> ch.id in starredIds
            // Personal channels: the Welcome holds only those this user owns or has joined.
            ChannelTab.Mine -> ch.owner_type != "org"
            is ChannelTab.Org -> ch.owner_type == "org" && ch.owner_id == tab.id
        }
    }.sortedWith(NameTieBreakComparator(DisplayOrderComparator()))
    // Looked up in all channels, not the filtered tab, so the PTT bar stays on any tab; a null or
    // unknown activeOnChannel hides it.
    val battle = welcome.channels.firstOrNull { it.id == activeOnChannel }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ChannelListHeader(welcome, mode) },
                actions = {
                    ChannelListTopBarActions(isAdmin, serverUrl, context, canManageMyChannels, onMyChannels, onLogout, showJoinByCode, showQr)
                },
            )
        },
        bottomBar = {
            if (battle != null) {
                Surface(color = MaterialTheme.colorScheme.primaryContainer) {
                    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                        ChannelBattleLabel(battle)()
                        PttButton(onBattlePttDown, onBattlePttUp)
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ScrollableTabRow(selectedTabIndex = selected, modifier = Modifier.weight(1f), edgePadding = 8.dp) {
                    // A tab's label is the alias stored under its key, or its default label when
                    // it has none.
                    tabs.forEachIndexed { i, t ->
                        Tab(selected = i == selected, onClick = { selected = i }, text = { Text(aliases[t.key] ?: t.defaultLabel) })
                    }
                }
                // Renames the tab currently shown.
                TextButton(onClick = { renaming = tab }) { Text("改名") }
            }
            // Counts online entries across the whole roster, not per channel.
            Text(
                "在線 ${roster.count { it.online }} 人",
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline,
            )
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (channels.isEmpty()) item { Text("這個分頁沒有頻道", Modifier.padding(16.dp)) }
                // Rows are keyed by channel id, so Compose keeps each row's state when filtering
                // or sorting moves it. A monitored channel with no stored volume gets 1f.
                items(channels, key = { it.id }) { ch ->
                    ChannelRow(
                        ch, ch.id in starredIds, ch.id in monitored, ch.id == activeOnChannel, ch.id in activeTalkers,
                        ch.id in monitorSos, monitorVolumes[ch.id] ?: 1f, monitorMuted,
                        onStar = { onToggleStar(ch.id, ch.id !in starredIds) },
                        onOpen = ChannelClickAction(onManageChannels, ch),
                        onEnter = SetBattleAction(onEnter, ch),
                        onMonitor = ToggleMonitorAction(onToggleMonitor, ch),
                        onMute = MonitorMuteAction(onMonitorMuted, ch, monitorMuted),
                        onVolume = MonitorVolumeChange(onMonitorVolume, ch),
                        onInvite = InviteForAction(ch, inviteFor),
                    )
                }
            }
        }
    }

    // Saving passes the trimmed text, blank included, to onAliasChange and closes the dialog. The
    // dialog's title tells the user that a blank restores the default label.
    renaming?.let { t -> RenameTabDialog(aliases[t.key] ?: t.defaultLabel, { renaming = null }) { onAliasChange(t.key, it); renaming = null } }
    // After a successful join the dialog closes, and onChannelsChanged tells the caller that the
    // user's channels changed.
    if (showJoinByCode.value) JoinByCodeDialog(httpBase, sessionToken, { showJoinByCode.value = false }) {
        showJoinByCode.value = false
        onChannelsChanged()
    }
    if (showQr.value) {
        AlertDialog(
            onDismissRequest = { showQr.value = false },
            confirmButton = { TextButton(onClick = { showQr.value = false }) { Text("關閉") } },
            title = { Text("伺服器位址") },
            text = { Column(horizontalAlignment = Alignment.CenterHorizontally) { QrImage(serverUrl, "伺服器 QR"); Text(serverUrl) } },
        )
    }
    // Any non-empty id opens the dialog, and InviteDialog closes itself by writing an empty
    // ChannelInfo back.
    if (inviteFor.value.id.isNotEmpty()) InviteDialog(httpBase, sessionToken, inviteFor)
}

/**
 * Draws only from its arguments, and every tap goes to a callback. The volume slider and mute
 * button show only while the channel is monitored.
 */
@Composable
private fun ChannelRow(
    ch: ChannelInfo,
    starred: Boolean,
    monitoring: Boolean,
    battle: Boolean,
    talking: Boolean,
    sos: Boolean,
    volume: Float,
    monitorMuted: Set<String>,
    onStar: () -> Unit,
    onOpen: () -> Unit,
    onEnter: () -> Unit,
    onMonitor: () -> Unit,
    onMute: () -> Unit,
    onVolume: (Float) -> Unit,
    onInvite: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp).clickable(onClick = onOpen)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    (if (ch.priority == "emergency") "🚨 " else "") + ch.name.ifBlank { ch.id },
                    Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                )
                if (talking) Text("🔊 發言中 ", color = MaterialTheme.colorScheme.primary)
                if (sos) Text("SOS ", color = MaterialTheme.colorScheme.error)
                Text(modeLabel(ChannelMode.from(ch.mode)), style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = onStar) { StarGlyph(starred) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // While this channel is the battle channel, the enter button is disabled and reads
                // 作戰中.
                TextButton(onClick = onEnter, enabled = !battle) { Text(if (battle) "作戰中" else "入頻") }
                // Reads 退出 when monitoring or in battle, and calls onMonitor in both cases.
                TextButton(onClick = onMonitor) { Text(if (monitoring || battle) "退出" else "監聽") }
                TextButton(onClick = onInvite) { Text("邀請") }
            }
            if (monitoring) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The Slider's default range is 0f..1f, so volume is a fraction, with 1f as
                    // full.
                    Slider(value = volume, onValueChange = onVolume, modifier = Modifier.weight(1f))
                    TextButton(onClick = onMute) { Text(if (ch.id in monitorMuted) "取消靜音" else "靜音") }
                }
            }
        }
    }
}

/** 按住說話：按下 [onDown]，放開 [onUp]。 */
@Composable
internal fun PttButton(
    onDown: () -> Unit,
    onUp: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.primary,
) {
    Surface(
        color = color,
        shape = RoundedCornerShape(36.dp),
        modifier = modifier.height(64.dp).pointerInput(onDown, onUp) {
            // A release and a cancelled press both reach onUp, because tryAwaitRelease returns
            // false on cancel rather than throwing.
            detectTapGestures(onPress = { onDown(); tryAwaitRelease(); onUp() })
        },
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text("按住說話", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun RenameTabDialog(current: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Starts from the label passed in; the typed text survives recomposition until the dialog
    // leaves composition.
    var text by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分頁改名（空白 = 還原）") },
        text = { OutlinedTextField(text, { text = it }, label = { Text("分頁名稱") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onSave(text.trim()) }) { Text("儲存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun JoinByCodeDialog(httpBase: String, sessionToken: String, onDismiss: () -> Unit, onJoined: () -> Unit) {
    // Requests run in the dialog's scope, so they are cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("以邀請碼加入頻道") },
        text = {
            Column {
                OutlinedTextField(code, { code = it }, label = { Text("邀請碼") }, singleLine = true)
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = code.isNotBlank(), onClick = {
                scope.launch {
                    // The code is sent trimmed. A failure leaves the dialog open with the error
                    // text under the field, and a success hands off to onJoined.
                    MeApi.joinByCode(httpBase, sessionToken, code.trim()).onSuccess { onJoined() }.onFailure { err = it.message }
                }
            }) { Text("加入") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun InviteDialog(httpBase: String, sessionToken: String, inviteFor: MutableState<ChannelInfo>) {
    val ch = inviteFor.value
    // Keyed on the channel id, so opening another channel's invite starts with no old code or
    // error.
    var code by remember(ch.id) { mutableStateOf<String?>(null) }
    var err by remember(ch.id) { mutableStateOf<String?>(null) }
    // Fetches once per channel id; the effect restarts when the id changes and is cancelled when
    // the dialog closes.
    LaunchedEffect(ch.id) { MeApi.invite(httpBase, sessionToken, ch.id).onSuccess { code = it }.onFailure { err = it.message } }
    AlertDialog(
        onDismissRequest = { inviteFor.value = ChannelInfo("") },
        title = { Text("邀請加入「${ch.name.ifBlank { ch.id }}」") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Nothing shows while the request runs; the code then appears as text and as a QR.
                code?.let { Text("邀請碼：$it", style = MaterialTheme.typography.titleMedium); QrImage(it, "邀請碼 QR") }
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { inviteFor.value = ChannelInfo("") }) { Text("關閉") } },
    )
}
