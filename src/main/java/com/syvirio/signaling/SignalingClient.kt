/*
 * Keeps a WebSocket to serverUrl and wraps outgoing payloads in Envelope objects with rising
 * message ids and send timestamps. Incoming envelopes are published on incoming, and connection
 * changes are published on state. The client passes itself as the OkHttp listener, so the
 * callbacks below drive every state emission after connect. A close or failure schedules a
 * reconnect, with a delay that grows and is reset on open. disconnect stops further reconnects and
 * cancels the scope, so the instance cannot reconnect afterwards.
 */
package com.syvirio.signaling

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SignalingClient(
    private val serverUrl: String,
    private val httpClient: OkHttpClient = lanTrustingClient()
) : WebSocketListener() {

    private var ws: WebSocket? = null
    /**
     * Public because the inline reified send reads it at each call site.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }
    /**
     * Ids start at 1, and getAndIncrement keeps them unique across threads.
     */
    private val seq = AtomicLong(1)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * tryEmit does not suspend, so once this buffer is full for a slow subscriber, later envelopes
     * are dropped.
     */
    private val _incoming = MutableSharedFlow<Envelope>(extraBufferCapacity = 64)
    val incoming: SharedFlow<Envelope> = _incoming.asSharedFlow()

    /**
     * Replay 1 gives late collectors the current state.
     */
    private val _state = MutableSharedFlow<State>(replay = 1)
    val state: SharedFlow<State> = _state.asSharedFlow()

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED, FAILED }

    fun connect() {
        val req = Request.Builder().url(serverUrl).build()
        ws = httpClient.newWebSocket(req, this)
        _state.tryEmit(State.CONNECTING)
    }

    fun disconnect() {
        userClosed = true
        // 1000 is the normal-closure code.
        ws?.close(1000, "client closing")
        ws = null
        scope.cancel()
    }

    private var reconnectAttempt = 0
    private var userClosed = false

    private fun scheduleReconnect() {
        if (userClosed) return
        reconnectAttempt += 1
        // Attempt 1 waits 1000 ms and attempt 3 waits 3000 ms. Attempt 8 and later wait 8000 ms.
        val backoffMs = minOf(1000L * reconnectAttempt, 8000L)
        scope.launch {
            delay(backoffMs)
            // Checked again because disconnect may run during the delay.
            if (userClosed) return@launch
            val req = Request.Builder().url(serverUrl).build()
            ws = httpClient.newWebSocket(req, this@SignalingClient)
            _state.tryEmit(State.CONNECTING)
        }
    }

    inline fun <reified T> send(type: String, payload: T): Boolean {
        // Encoding and then reparsing lets Envelope carry any payload type as a JSON tree.
        val raw = json.encodeToString(payload)
        val env = Envelope(
            msg_id = nextSeq(),
            ts_unix_ms = System.currentTimeMillis(),
            type = type,
            payload = json.parseToJsonElement(raw)
        )
        return sendEnvelope(env)
    }

    fun sendEnvelope(env: Envelope): Boolean {
        val text = json.encodeToString(Envelope.serializer(), env)
        // Returns false when no socket exists.
        return ws?.send(text) ?: false
    }

    fun nextSeq(): Long = seq.getAndIncrement()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Resetting the count means the next run of failures starts again at 1000 ms.
        reconnectAttempt = 0
        _state.tryEmit(State.OPEN)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Text that fails to decode is ignored.
        val env = runCatching { json.decodeFromString(Envelope.serializer(), text) }.getOrNull() ?: return
        _incoming.tryEmit(env)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        _state.tryEmit(State.CLOSING)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        _state.tryEmit(State.CLOSED)
        // A normal close also reconnects, unless disconnect set userClosed.
        scheduleReconnect()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        _state.tryEmit(State.FAILED)
        scheduleReconnect()
    }
}
