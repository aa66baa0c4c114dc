/*
 * Runs the app's whole interface as one Compose tree that picks a screen from the session state
 * held by SessionViewModel. Until that state is Connected, the login screen shows. Once connected,
 * one RoomSession is built around the signaling client, and two local flags choose between the My
 * Channels screen, a single channel's room screen and the channel list. Callbacks from those
 * screens go back either to the view model (login, logout, stars, tab aliases, welcome refresh) or
 * to the RoomSession (monitoring, PTT, volumes, mute). The connection mode survives recreation,
 * but the open channel and the My Channels flag live in plain remember and reset with the
 * activity.
 */
package com.syvirio.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.syvirio.auth.AuthService
import com.syvirio.signaling.ChannelInfo
import com.syvirio.signaling.SessionController
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The only Android entry point here; all navigation is state-driven inside setContent, with no
 * fragments or extra activities.
 */
class MainActivity : ComponentActivity() {
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once per onCreate and captured by the composition lambda; it is used only to build
        // the login screen's default device id.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        setContent {
            // Connection mode picks the theme colours and is handed on to the login and channel list screens.
            var mode by rememberSaveable(stateSaver = ConnectionModeSaver) {
                // AUTO is the starting mode; ConnectionModeSaver lets the choice survive
                // configuration changes and process restore.
                mutableStateOf(ConnectionMode.AUTO)
            }
            // The colour scheme is recomputed whenever mode changes, so switching the mode on the
            // login screen recolours the app at once.
            MaterialTheme(colorScheme = colorSchemeFor(mode)) {
                // viewModel() is scoped to this activity, so the same SessionViewModel and its
                // state outlive recomposition and rotation.
                val vm: SessionViewModel = viewModel()
                val state by vm.state.collectAsState()
                // Binding the state to s smart-casts it, so the Connected branch can read creds
                // and welcome directly.
                when (val s = state) {
                    is SessionController.State.Connected -> {
                        // The channel the user has drilled into (null = list).
                        var room by remember { mutableStateOf<ChannelInfo?>(null) }
                        // Whether the My Channels management screen is showing.
                        var showMyChannels by remember { mutableStateOf(false) }
                        // The delegated var cannot be smart-cast, so this snapshot lets the later
                        // null check hand a non-null ChannelInfo to RoomScreen.
                        val current = room
                        // HTTP base derived from the signaling URL the login used.
                        val httpBase = remember(s.creds.serverUrl) { AuthService.httpBaseFromSignal(s.creds.serverUrl) }
                        // The signaling client can be null; then no RoomSession exists, the room
                        // screen is never chosen and every room callback does nothing.
                        val client = vm.controller.signaling
                        val roster by vm.controller.roster.collectAsState()
                        // Sync the starred-channel set from the server for this session token.
                        LaunchedEffect(s.creds.sessionToken) { vm.refreshStarred(httpBase, s.creds.sessionToken) }
                        val context = LocalContext.current
                        // This scope is cancelled when the Connected branch leaves the
                        // composition, which stops work that RoomSession launches in it.
                        val sessionScope = rememberCoroutineScope()
                        // One media session for the whole connection, rebuilt when the signaling client changes.
                        val roomSession = remember(client) {
                            // The session is keyed only on client, so a later welcome refresh with
                            // new TURN data does not rebuild it.
                            client?.let { RoomSession(context, it, sessionScope, s.welcome.turn) }
                        }
                        // When client changes, the old session's onDispose closes it before the
                        // new one takes over; leaving the Connected branch closes it too.
                        DisposableEffect(roomSession) { onDispose { roomSession?.close() } }
                        // Tell the session whether the channel screen is showing.
                        LaunchedEffect(current, roomSession) { roomSession?.roomScreenActive = current != null }
                        // Explain a denied talk request in a toast, then clear it so only the next one fires.
                        val deniedReason by (roomSession?.talkDenied ?: MutableStateFlow<String?>(null)).collectAsState()
                        deniedReason?.let {
                            // Keyed on the reason text; because the reason is cleared to null, the
                            // same text arriving again re-enters the composition and shows a new
                            // toast.
                            LaunchedEffect(it) { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); roomSession?.clearTalkDenied() }
                        }
                        // Auto-monitor every channel whose priority is "emergency".
                        LaunchedEffect(roomSession, s.welcome.channels) {
                            val rs = roomSession ?: return@LaunchedEffect
                            // This reruns when the session is rebuilt or the channel list changes,
                            // calling startMonitor again for every emergency channel.
                            s.welcome.channels.filter { it.priority == "emergency" }.forEach { rs.startMonitor(it.id) }
                        }
                        // Runtime mic permission (needed for PTT), requested once if not yet granted.
                        val micPerm = rememberLauncherForActivityResult(
                            ActivityResultContracts.RequestPermission()
                        ) { }
                        // Keyed on Unit, so the check runs once each time the Connected branch
                        // enters the composition; the empty result callback ignores a refusal.
                        LaunchedEffect(Unit) {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED
                            ) micPerm.launch(Manifest.permission.RECORD_AUDIO)
                        }
                        // Channel management is offered only to sessions that hold a session token.
                        val canManageMyChannels = s.creds.sessionToken.isNotBlank()
                        // Branch order matters: My Channels wins over an open room, and the room
                        // screen needs a channel, a client and a session all present.
                        when {
                            // If the token turns blank while the flag is set, this branch is
                            // skipped but showMyChannels stays true.
                            showMyChannels && canManageMyChannels -> MyChannelsScreen(
                                httpBase = httpBase,
                                sessionToken = s.creds.sessionToken,
                                onBack = { showMyChannels = false },
                                onChanged = { vm.refreshWelcome() },
                            )
                            current != null && client != null && roomSession != null -> {
                                // userId → display_name map from the welcome's directory + live roster (used for placards).
                                // Skip blank display names so a name holder always has a non-empty value.
                                // Roster entries are added last, so they win over the directory.
                                val nameById = remember(roster, s.welcome.directory) {
                                    // Example: directory {u1:"Ann", u2:""} and roster {u1:"Ann
                                    // desk", u2:"Bob"} give {u1:"Ann desk", u2:"Bob"}; u2 is set
                                    // only from the roster.
                                    buildMap<String, String> {
                                        s.welcome.directory.forEach { person ->
                                            if (person.display_name.isNotBlank()) put(person.id, person.display_name)
                                        }
                                        roster.forEach { row ->
                                            if (row.display_name.isNotBlank()) put(row.user_id, row.display_name)
                                        }
                                    }
                                }
                                // Prefer the welcome's identity; fall back to the login's user id.
                                val me = s.welcome.identity?.user_id?.takeIf { it.isNotBlank() } ?: s.creds.userId
                                // myName receives the device id rather than a display name;
                                // broadcastAllowed is true only when the welcome's capabilities
                                // contain "broadcast".
                                RoomScreen(
                                    channel = current,
                                    me = me,
                                    myName = s.creds.deviceId,
                                    httpBase = httpBase,
                                    room = roomSession,
                                    signaling = client,
                                    nameById = nameById,
                                    onBack = { room = null },
                                    broadcastAllowed = s.welcome.capabilities.contains("broadcast"),
                                )
                            }
                            else -> {
                                // Without a session these fallback flows are collected, so the
                                // list still renders, and monitored, talkers, muted and SOS share
                                // one fallback.
                                val monitoredFlow = roomSession?.monitored ?: EMPTY_MONITORED
                                val monitored by monitoredFlow.collectAsState()
                                val activeChannelFlow = roomSession?.activeChannel ?: EMPTY_ACTIVE
                                val activeChannel by activeChannelFlow.collectAsState()
                                val activeTalkersFlow = roomSession?.activeTalkers ?: EMPTY_MONITORED
                                val activeTalkers by activeTalkersFlow.collectAsState()
                                val volumesFlow = roomSession?.monitorVolumes ?: EMPTY_VOLUMES
                                val monitorVolumes by volumesFlow.collectAsState()
                                val mutedFlow = roomSession?.monitorMuted ?: EMPTY_MONITORED
                                val monitorMuted by mutedFlow.collectAsState()
                                val sosFlow = roomSession?.monitorSos ?: EMPTY_MONITORED
                                val monitorSos by sosFlow.collectAsState()
                                // onManageChannels sets the drilled-into channel, so it opens
                                // RoomScreen for that channel; onEnter only tells the session and
                                // leaves the screen unchanged.
                                ChannelListScreen(
                                    welcome = s.welcome,
                                    serverUrl = s.creds.serverUrl,
                                    mode = mode,
                                    roster = roster,
                                    monitored = monitored,
                                    activeOnChannel = activeChannel,
                                    activeTalkers = activeTalkers,
                                    onToggleMonitor = { id -> roomSession?.toggleMonitor(id) },
                                    onEnter = { roomSession?.enter(it) },
                                    onBattlePttDown = { roomSession?.battlePttDown() },
                                    onBattlePttUp = { roomSession?.battlePttUp() },
                                    onLogout = vm::logout,
                                    onManageChannels = { room = it },
                                    canManageMyChannels = canManageMyChannels,
                                    onMyChannels = { showMyChannels = true },
                                    httpBase = httpBase,
                                    sessionToken = s.creds.sessionToken,
                                    onChannelsChanged = { vm.refreshWelcome() },
                                    starred = vm.controller.starred,
                                    onToggleStar = { id, on -> vm.setStar(httpBase, s.creds.sessionToken, id, on) },
                                    monitorVolumes = monitorVolumes,
                                    monitorMuted = monitorMuted,
                                    monitorSos = monitorSos,
                                    onMonitorVolume = { id, v -> roomSession?.setMonitorVolume(id, v) },
                                    onMonitorMuted = { id, m -> roomSession?.setMonitorMuted(id, m) },
                                    tabAliases = vm.controller.tabAliases,
                                    onAliasChange = { k, a -> vm.setTabAlias(httpBase, s.creds.sessionToken, k, a) },
                                )
                            }
                        }
                    }
                    else -> {
                        // The default id is "and-" plus the first eight characters of ANDROID_ID,
                        // so "0123456789abcdef" gives "and-01234567".
                        val deviceId = "and-" + androidId!!.take(8)
                        // Any state other than Connected lands here, and a mode change on this
                        // screen writes back to the saveable mode and the theme above.
                        LoginScreen(state = s, defaultDeviceId = deviceId, mode = mode,
                            onModeChange = { mode = it }, onLogin = vm::login)
                    }
                }
            }
        }
    }

}
