/*
 * Wraps a signaling connection as UI-facing state flows: session status, roster, starred channel
 * ids and tab aliases. login tears down any earlier session and creates a client. It then launches
 * two child coroutines under one job: one watches the connection state to send Hello or mark
 * failure, and the other decodes incoming envelopes. A decoded Welcome replaces the roster,
 * starred set and aliases, and moves the state to Connected. disconnect cancels that job and
 * resets the roster and state, but leaves the starred ids and tab aliases as they were.
 */
package com.syvirio.signaling

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 把 SignalingClient 包裝成 Session 控制器，
 * 對 UI 提供簡化的 state。
 */
class SessionController(private val scope: CoroutineScope) {

    /**
     * login moves Idle to Connecting, then to Connected on a decoded Welcome or to Failed on a
     * connection failure or error; disconnect returns to Idle.
     */
    sealed interface State {
        data object Idle : State
        /** 正在連線中，尚未收到 Welcome。 */
        data object Connecting : State
        data class Connected(val welcome: Welcome, val creds: Credentials) : State
        /** 登入失敗／連線失敗。 */
        data class Failed(val reason: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _roster = MutableStateFlow<List<RosterEntry>>(emptyList())
    val roster: StateFlow<List<RosterEntry>> = _roster.asStateFlow()

    /** 我個人的最愛頻道 id（由 Welcome.starred_channel_ids 初始化）。 */
    private val _starred = MutableStateFlow<Set<String>>(emptySet())
    val starred: StateFlow<Set<String>> = _starred.asStateFlow()

    /** 分頁別名 key → alias；從 Welcome.tab_aliases 初始化。 */
    private val _tabAliases = MutableStateFlow<Map<String, String>>(emptyMap())
    val tabAliases: StateFlow<Map<String, String>> = _tabAliases.asStateFlow()

    /** 整批取代最愛頻道 id。 */
    fun setStarredAll(ids: Collection<String>) { _starred.value = ids.toSet() }

    /** 本機立即更新單一頻道的最愛狀態。 */
    fun setStar(channelID: String, starred: Boolean) {
        // Set plus and minus build a new set. Adding an id already present, or removing an absent
        // one, gives an equal set, so StateFlow emits nothing.
        _starred.value = if (starred) _starred.value + channelID else _starred.value - channelID
    }

    /** 整批取代分頁別名。 */
    fun setTabAliasesAll(map: Map<String, String>) { _tabAliases.value = map }

    /** 設定分頁別名（空白 = 清除）。 */
    fun setTabAlias(tabKey: String, alias: String) {
        // Copies the map so the current value is never mutated in place. For example, alias "  "
        // for key "a" removes "a" rather than storing blanks.
        val cur = _tabAliases.value.toMutableMap()
        if (alias.isBlank()) cur.remove(tabKey) else cur[tabKey] = alias
        _tabAliases.value = cur
    }

    private var client: SignalingClient? = null
    private var pumpJob: Job? = null
    /** 記住最近一次登入的 creds，供 refreshWelcome 重送 Hello。 */
    private var lastCreds: Credentials? = null

    val signaling: SignalingClient? get() = client

    /**
     * 在既有連線上重送 Hello，以重新取得 Welcome
     * （名單、最愛、分頁別名）。
     */
    fun refreshWelcome() {
        // Does nothing before login or after disconnect, because both client and lastCreds must be
        // set.
        val c = client ?: return
        val creds = lastCreds ?: return
        sendHello(c, creds)
    }

    fun login(creds: Credentials) {
        // Cancels the previous pump and client first, so an old connection cannot write into these
        // flows.
        disconnect()
        _state.value = State.Connecting
        lastCreds = creds
        val c = SignalingClient(creds.serverUrl)
        client = c
        pumpJob = scope.launch {
            launch {
                c.state.collect { st ->
                    when (st) {
                        // Hello is sent on every OPEN the client reports, not only the first.
                        SignalingClient.State.OPEN -> sendHello(c, creds)
                        SignalingClient.State.FAILED, SignalingClient.State.CLOSED -> {
                            // Only a session still waiting for Welcome becomes Failed; a close
                            // after Connected leaves the state unchanged.
                            if (_state.value is State.Connecting) {
                                _state.value = State.Failed("無法連線到伺服器")
                            }
                        }
                        else -> {}
                    }
                }
            }
            launch {
                c.incoming.collect { env ->
                    when (env.type) {
                        MsgType.WELCOME -> {
                            // A payload that fails to decode is dropped, and the state stays as it
                            // was.
                            val w = runCatching {
                                c.json.decodeFromJsonElement(Welcome.serializer(), env.payload)
                            }.getOrNull()
                            if (w != null) {
                                _roster.value = w.roster
                                // 初始化個人最愛 id。
                                _starred.value = w.starred_channel_ids.toSet()
                                _tabAliases.value = w.tab_aliases
                                _state.value = State.Connected(w, creds)
                            }
                        }
                        MsgType.ERROR -> {
                            val e = runCatching {
                                c.json.decodeFromJsonElement(ErrorMsg.serializer(), env.payload)
                            }.getOrNull()
                            // Once Connected, errors do not change the state. A blank or
                            // undecodable message falls back to the default text.
                            if (_state.value !is State.Connected) {
                                _state.value = State.Failed(
                                    e?.message?.takeIf { it.isNotBlank() } ?: "登入遭拒"
                                )
                            }
                        }
                        MsgType.ROSTER -> {
                            // A roster update can arrive at any time after login and replaces the
                            // whole list.
                            val r = runCatching {
                                c.json.decodeFromJsonElement(RosterUpdateMsg.serializer(), env.payload)
                            }.getOrNull()
                            if (r != null) _roster.value = r.entries
                        }
                    }
                }
            }
        }
        c.connect()
    }

    private fun sendHello(c: SignalingClient, creds: Credentials) {
        val hello = Hello(
            proto_version = "1",
            device_id = creds.deviceId,
            user_id = creds.userId,
            site_id = creds.siteId,
            role = creds.role.wire,
            capabilities = listOf("ptt", "intercom"),
            session_token = creds.sessionToken,
        )
        // The Hello is encoded to text and parsed back so it fits the Envelope's JSON-element
        // payload.
        val p = c.json.parseToJsonElement(c.json.encodeToString(Hello.serializer(), hello))
        c.sendEnvelope(Envelope(c.nextSeq(), System.currentTimeMillis(), MsgType.HELLO, p))
    }

    fun disconnect() {
        // The collectors are cancelled before the client is dropped, and the state is forced to
        // Idle at the end regardless.
        pumpJob?.cancel()
        pumpJob = null
        client?.disconnect()
        client = null
        // Clearing lastCreds makes refreshWelcome a no-op until the next login.
        lastCreds = null
        _roster.value = emptyList()
        _state.value = State.Idle
    }
}
