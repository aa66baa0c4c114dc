// Stand-in for the phone's own server: a small working replacement of the Go server that
// androidlib.Androidlib binds (native code that cannot run here). HTTPS and WSS on one port with a
// self-signed certificate made at start, on OkHttp's MockWebServer driven by a dispatcher that
// computes every answer from its state. In memory for the E tier; kept in the db file for the C
// tier. ShadowAndroidlib runs it in-process; tests and the start example also run it on its own,
// as a server on the LAN runs. The clips route (POST NetworkContract.CLIPS/<channel id>, a WAV
// body) takes no session token, since RoomScreen holds none; it keeps the clip within the quota,
// with an optional ?user= in the file's name.
package com.syvirio.stubs

import com.syvirio.auth.MeApi
import com.syvirio.signaling.AttachmentMsg
import com.syvirio.signaling.ChannelInfo
import com.syvirio.signaling.ChannelMsg
import com.syvirio.signaling.ChatMessage
import com.syvirio.signaling.DirectoryPerson
import com.syvirio.signaling.Envelope
import com.syvirio.signaling.ErrorMsg
import com.syvirio.signaling.Hello
import com.syvirio.signaling.Identity
import com.syvirio.signaling.IncomingSosMsg
import com.syvirio.signaling.OrgRef
import com.syvirio.signaling.RosterEntry
import com.syvirio.signaling.RosterUpdateMsg
import com.syvirio.signaling.SdpMsg
import com.syvirio.signaling.SosMsg
import com.syvirio.signaling.TalkDeniedMsg
import com.syvirio.signaling.TalkGrantedMsg
import com.syvirio.signaling.TalkReleasedMsg
import com.syvirio.signaling.Welcome
import com.syvirio.ui.NetworkContract
import com.syvirio.ui.deviceLanIp
import com.syvirio.ui.NetworkContract.Auth
import com.syvirio.ui.NetworkContract.Bootstrap
import com.syvirio.ui.NetworkContract.Me
import com.syvirio.ui.NetworkContract.Setup
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class PhoneServer(
    /** ":8443" listens on every interface; "host:port" on that host only. */
    private val addr: String,
    val site: String,
    /** Null: E tier, nothing kept. */
    private val dbFile: File?,
    private val clipsDir: File,
    private val quotaMb: Long,
) {
    @Serializable
    data class User(val id: String, var pass: String, var callsign: String, val kind: String)

    @Serializable
    data class Chan(
        val id: String, var name: String, var mode: String, val ownerType: String, val ownerId: String,
        val priority: String = "", val order: Int = 0, val members: MutableSet<String> = mutableSetOf(),
    )

    @Serializable
    data class Db(
        var org: OrgRef? = null,
        val users: MutableMap<String, User> = mutableMapOf(),
        val channels: MutableMap<String, Chan> = mutableMapOf(),
        val tokens: MutableMap<String, String> = mutableMapOf(),
        val invites: MutableMap<String, String> = mutableMapOf(),
        val stars: MutableMap<String, MutableSet<String>> = mutableMapOf(),
        val aliases: MutableMap<String, MutableMap<String, String>> = mutableMapOf(),
        var seq: Int = 0,
    )

    private class Floor(val userId: String, val expires: Long)
    private inner class Session(val ws: WebSocket) {
        var user: User? = null
        var device = ""
        val joined = mutableSetOf<String>()
    }

    private class HttpError(val code: Int, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    private val db: Db = dbFile?.takeIf { it.length() > 0 }?.let { json.decodeFromString(Db.serializer(), it.readText()) } ?: Db()
    private val sessions = mutableListOf<Session>()
    private val floors = mutableMapOf<String, Floor>()
    private val timers = Executors.newSingleThreadScheduledExecutor()
    private val random = SecureRandom()
    private var msgId = 0L
    private val web = MockWebServer()

    val port: Int get() = web.port

    fun start(): PhoneServer {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        web.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        web.protocols = listOf(Protocol.HTTP_1_1)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        val host = addr.substringBeforeLast(':')
        web.start(if (host.isEmpty()) InetAddress.getByName("0.0.0.0") else InetAddress.getByName(host), addr.substringAfterLast(':').toInt())
        clipsDir.mkdirs()
        val reachable = if (host.isEmpty()) deviceLanIp()?.let(InetAddress::getByName) ?: InetAddress.getLoopbackAddress() else InetAddress.getByName(host)
        ShadowMdnsNsdManager.advertise(serviceName, "_syvirio._tcp", reachable, port, mapOf("site" to site))
        return this
    }

    private val serviceName get() = "SyviRio $site:$port"

    fun stop() {
        ShadowMdnsNsdManager.withdraw(serviceName)
        timers.shutdownNow()
        web.shutdown()
    }

    // ---- HTTP ----

    private fun handle(req: RecordedRequest): MockResponse {
        val path = req.requestUrl?.encodedPath ?: "/"
        if (path == NetworkContract.SIGNAL_PATH) return MockResponse().withWebSocketUpgrade(Signal())
        return try {
            val body = req.body.readByteArray()
            synchronized(lock) { reply(200, route(req, req.method ?: "GET", path, body)) }
        } catch (e: HttpError) {
            reply(e.code, buildJsonObject { put(NetworkContract.KEY_ERROR, e.message) })
        }
    }

    private fun reply(code: Int, body: JsonElement) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun route(req: RecordedRequest, method: String, path: String, raw: ByteArray): JsonElement {
        val body by lazy { runCatching { json.parseToJsonElement(String(raw)).jsonObject }.getOrElse { JsonObject(emptyMap()) } }
        fun str(key: String) = body[key]?.jsonPrimitive?.contentOrNull.orEmpty()
        val me by lazy { userOf(req.getHeader(NetworkContract.HEADER_AUTH)?.removePrefix(NetworkContract.BEARER)) }
        return when {
            path == Setup.STATUS -> buildJsonObject { put(Setup.KEY_NEEDS_SETUP, admins().isEmpty()) }
            path == Bootstrap.PATH && method == "POST" -> bootstrap(str(Bootstrap.KEY_USERNAME).trim(), str(Bootstrap.KEY_PASSWORD),
                str(Bootstrap.KEY_CALLSIGN), str(Bootstrap.KEY_ORG_NAME), body[Bootstrap.KEY_SEED_EMERGENCY]?.jsonPrimitive?.booleanOrNull == true)
            path == Setup.ADMINS -> {
                loopbackOnly(req)
                buildJsonObject { put(Setup.KEY_ADMINS, json.encodeToJsonElement(ListSerializer(AdminRow.serializer()), admins().map { AdminRow(it.id) })) }
            }
            path == Setup.RESET && method == "POST" -> {
                loopbackOnly(req)
                val u = admins().firstOrNull { it.id == str(Auth.KEY_USERNAME) } ?: throw HttpError(404, "找不到這個管理員")
                u.pass = hash(strong(str(Setup.KEY_NEW_PASSWORD)))
                saved(ok())
            }
            path == Auth.LOGIN && method == "POST" -> {
                val u = db.users[str(Auth.KEY_USERNAME).trim()]?.takeIf { it.kind != KIND_GUEST && check(str(Auth.KEY_PASSWORD), it.pass) }
                    ?: throw HttpError(401, "帳號或密碼錯誤")
                login(u)
            }
            path == Auth.INVITE && method == "POST" -> {
                val ch = channelOfCode(str(Auth.KEY_CODE))
                val name = str(Auth.KEY_USERNAME).trim()
                if (name.isEmpty()) throw HttpError(400, "請填寫帳號")
                if (db.users.containsKey(name)) throw HttpError(409, "帳號已被使用")
                val u = User(name, hash(strong(str(Auth.KEY_PASSWORD))), str(Auth.KEY_CALLSIGN).ifBlank { name }, KIND_MEMBER)
                db.users[u.id] = u
                ch.members += u.id
                login(u)
            }
            path == Auth.GUEST_PASS && method == "POST" -> {
                val ch = channelOfCode(str(Auth.KEY_CODE))
                val u = guest(str(Auth.KEY_CALLSIGN))
                ch.members += u.id
                login(u)
            }
            path == Auth.GUEST && method == "POST" -> guest(str(Auth.KEY_CALLSIGN)).let { u ->
                saved(buildJsonObject { put("user_id", u.id); put("callsign", u.callsign) })
            }
            path.startsWith(NetworkContract.CLIPS + "/") && method == "POST" -> {
                val total = clipsDir.listFiles().orEmpty().sumOf { it.length() }
                if (total + raw.size > quotaMb * 1024 * 1024) throw HttpError(507, "錄音空間已滿")
                val user = req.requestUrl?.queryParameter("user").orEmpty().filter { it.isLetterOrDigit() || it in "-_" }
                val name = "${path.substringAfterLast('/')}-${if (user.isEmpty()) "" else "$user-"}${System.currentTimeMillis()}-${++db.seq}.wav"
                File(clipsDir, name).writeBytes(raw)
                buildJsonObject { put("ok", true); put("name", name) }
            }
            path == Me.CHANNELS && method == "GET" -> buildJsonObject {
                put(Me.KEY_CHANNELS, json.encodeToJsonElement(ListSerializer(MeApi.MyChannel.serializer()),
                    db.channels.values.filter { it.ownerType == OWNER_USER && it.ownerId == me.id }.map(::myChannel)))
            }
            path == Me.CHANNELS && method == "POST" -> {
                val ch = Chan(nextId("ch"), channelName(str(Me.KEY_NAME)), mode(str(Me.KEY_MODE)), OWNER_USER, me.id, members = mutableSetOf(me.id))
                db.channels[ch.id] = ch
                saved(json.encodeToJsonElement(MeApi.MyChannel.serializer(), myChannel(ch)))
            }
            path.startsWith(Me.CHANNELS + "/") && path.endsWith(Me.INVITE_SUFFIX) && method == "POST" -> {
                val ch = db.channels[path.removePrefix(Me.CHANNELS + "/").removeSuffix(Me.INVITE_SUFFIX)]
                    ?.takeIf { visible(me, it) } ?: throw HttpError(404, "找不到頻道")
                val code = db.invites.entries.firstOrNull { it.value == ch.id }?.key
                    ?: (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("").also { db.invites[it] = ch.id }
                saved(buildJsonObject { put(Me.KEY_CODE, code); put(Me.KEY_CHANNEL_ID, ch.id) })
            }
            path.startsWith(Me.CHANNELS + "/") -> {
                val ch = db.channels[path.substringAfterLast('/')]?.takeIf { it.ownerType == OWNER_USER && it.ownerId == me.id }
                    ?: throw HttpError(403, "只有頻道擁有者可以修改")
                when (method) {
                    "PUT" -> { ch.name = channelName(str(Me.KEY_NAME)); ch.mode = mode(str(Me.KEY_MODE)) }
                    "DELETE" -> { db.channels.remove(ch.id); db.invites.values.removeAll { it == ch.id } }
                    else -> throw HttpError(405, method)
                }
                saved(json.encodeToJsonElement(MeApi.MyChannel.serializer(), myChannel(ch)))
            }
            path == Me.STARS && method == "GET" -> buildJsonObject {
                put(Me.KEY_CHANNEL_IDS, json.encodeToJsonElement(db.stars[me.id].orEmpty().toList()))
            }
            path == Me.STARS && method == "PUT" -> {
                val set = db.stars.getOrPut(me.id) { mutableSetOf() }
                val id = str(Me.KEY_CHANNEL_ID)
                if (body[Me.KEY_STARRED]?.jsonPrimitive?.booleanOrNull == true) set += id else set -= id
                saved(ok())
            }
            path == Me.TAB_ALIASES && method == "PUT" -> {
                val map = db.aliases.getOrPut(me.id) { mutableMapOf() }
                if (str(Me.KEY_ALIAS).isBlank()) map.remove(str(Me.KEY_KEY)) else map[str(Me.KEY_KEY)] = str(Me.KEY_ALIAS)
                saved(ok())
            }
            path == Me.JOIN && method == "POST" -> {
                val ch = channelOfCode(str(Me.KEY_CODE))
                ch.members += me.id
                saved(buildJsonObject { put(Me.KEY_CHANNEL_ID, ch.id) })
            }
            else -> throw HttpError(404, "沒有這個路徑：$method $path")
        }
    }

    @Serializable
    private data class AdminRow(val username: String)

    private fun bootstrap(username: String, password: String, callsign: String, orgName: String, seed: Boolean): JsonElement {
        fun refuse(code: String) = buildJsonObject { put(Bootstrap.KEY_OK, false); put(Bootstrap.KEY_ERR, code) }
        if (admins().isNotEmpty()) return refuse(Bootstrap.ERR_ALREADY_SET_UP)
        if (username.isEmpty() || password.isEmpty()) return refuse(Bootstrap.ERR_MISSING_FIELDS)
        if (password.length < Bootstrap.MIN_PASSWORD) return refuse(Bootstrap.ERR_WEAK_PASSWORD)
        db.org = OrgRef("org-1", orgName.trim().ifBlank { site })
        val admin = User(username, hash(password), callsign.trim().ifBlank { username }, KIND_ADMIN)
        db.users[admin.id] = admin
        if (seed) addOrgChannel("站台緊急通報", priority = "emergency")
        return saved(buildJsonObject {
            put(Bootstrap.KEY_OK, true); put(Bootstrap.KEY_TOKEN, newToken(admin)); put(Bootstrap.KEY_SCOPE, "*")
        })
    }

    /** An org channel, as the admin console would make it; answers its id. */
    fun addOrgChannel(name: String, priority: String = "", order: Int = 0, mode: String = "ptt"): String = synchronized(lock) {
        val org = db.org ?: OrgRef("org-1", site).also { db.org = it }
        val ch = Chan(nextId("ch"), name, mode, OWNER_ORG, org.id, priority, order)
        db.channels[ch.id] = ch
        save()
        ch.id
    }

    /** A member account, as the admin console would make it. */
    fun addUser(username: String, password: String, callsign: String = username, admin: Boolean = false) = synchronized(lock) {
        db.users[username] = User(username, hash(password), callsign, if (admin) KIND_ADMIN else KIND_MEMBER)
        save()
    }

    private fun admins() = db.users.values.filter { it.kind == KIND_ADMIN }

    private fun loopbackOnly(req: RecordedRequest) {
        val host = req.requestUrl?.host ?: ""
        if (!runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false)) {
            throw HttpError(403, "只接受本機（loopback）呼叫")
        }
    }

    private fun strong(password: String) =
        password.takeIf { it.length >= Bootstrap.MIN_PASSWORD } ?: throw HttpError(400, "密碼至少 ${Bootstrap.MIN_PASSWORD} 個字元")

    private fun channelName(name: String) = name.trim().ifEmpty { throw HttpError(400, "頻道名稱不可空白") }

    private fun mode(mode: String) = if (mode == "intercom") "intercom" else "ptt"

    private fun myChannel(ch: Chan) = MeApi.MyChannel(ch.id, ch.name, ch.mode)

    private fun channelOfCode(code: String) =
        db.invites[code.trim().uppercase()]?.let { db.channels[it] } ?: throw HttpError(404, "邀請碼無效")

    private fun guest(callsign: String): User {
        if (callsign.isBlank()) throw HttpError(400, "請填寫呼號")
        return User(nextId(KIND_GUEST), "", callsign.trim(), KIND_GUEST).also { db.users[it.id] = it }
    }

    private fun login(u: User) = saved(buildJsonObject { put("token", newToken(u)); put("user_id", u.id); put("callsign", u.callsign) })

    private fun newToken(u: User) = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        .also { db.tokens[it] = u.id }

    private fun userOf(token: String?): User =
        token?.let { db.tokens[it] }?.let { db.users[it] } ?: throw HttpError(401, "登入憑證無效，請重新登入")

    private fun nextId(prefix: String) = "$prefix-${++db.seq}"

    private fun ok() = buildJsonObject { put("ok", true) }

    private fun hash(password: String): String {
        val salt = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        return salt + ":" + sha(salt + password)
    }

    private fun check(password: String, stored: String) = stored.contains(':') &&
        sha(stored.substringBefore(':') + password) == stored.substringAfter(':')

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun <T> saved(value: T): T { save(); return value }

    private fun save() { dbFile?.writeText(json.encodeToString(Db.serializer(), db)) }

    private fun visible(u: User, ch: Chan) = ch.ownerType == OWNER_ORG || ch.ownerId == u.id || u.id in ch.members

    // ---- signaling ----

    private inner class Signal : WebSocketListener() {
        private lateinit var s: Session

        override fun onOpen(webSocket: WebSocket, response: Response) {
            s = Session(webSocket)
            synchronized(lock) { sessions += s }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val env = runCatching { json.decodeFromString(Envelope.serializer(), text) }.getOrNull() ?: return
            synchronized(lock) { runCatching { onEnvelope(s, env) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() = synchronized(lock) {
            if (sessions.remove(s)) {
                s.joined.forEach { releaseIfHolder(s, it) }
                rosterToAll()
            }
        }
    }

    private fun onEnvelope(s: Session, env: Envelope) {
        fun <T> p(ser: KSerializer<T>) = json.decodeFromJsonElement(ser, env.payload)
        if (env.type == "Hello") return hello(s, p(Hello.serializer()))
        val u = s.user ?: return send(s, "Error", ErrorMsg.serializer(), ErrorMsg(401, "尚未登入"))
        when (env.type) {
            "JoinChannel" -> p(ChannelMsg.serializer()).channel_id.let { id ->
                if (db.channels[id]?.let { visible(u, it) } == true) { s.joined += id; rosterToAll() }
            }
            "LeaveChannel" -> p(ChannelMsg.serializer()).channel_id.let { id ->
                s.joined -= id; releaseIfHolder(s, id); rosterToAll()
            }
            "RequestTalk" -> requestTalk(s, u, p(ChannelMsg.serializer()).channel_id)
            "TalkReleased" -> releaseIfHolder(s, p(ChannelMsg.serializer()).channel_id)
            "ChatMessage" -> p(ChatMessage.serializer()).let { m ->
                toMembers(m.channel_id, "ChatMessage", ChatMessage.serializer(),
                    m.copy(id = nextMsgId(), sender_id = u.id, sent_unix_ms = System.currentTimeMillis()))
            }
            "Attachment" -> p(AttachmentMsg.serializer()).let { a ->
                toMembers(a.channel_id, "Attachment", AttachmentMsg.serializer(), a.copy(id = a.id.ifBlank { nextMsgId() }, sender_id = u.id))
            }
            "EmergencySos" -> p(SosMsg.serializer()).let { sos ->
                s.joined.forEach { ch ->
                    toMembers(ch, "EmergencySos", IncomingSosMsg.serializer(), IncomingSosMsg(ch, u.id, sos.reason))
                    grant(ch, u.id, SOS_MS, sos = true)
                }
            }
            "Offer" -> p(SdpMsg.serializer()).let { o -> send(s, "Answer", SdpMsg.serializer(), SdpMsg(o.channel_id, answerFor(o.sdp))) }
            else -> Unit // IceCandidate, SetMute, LinkState: taken, nothing to answer
        }
    }

    private fun hello(s: Session, h: Hello) {
        val u = if (h.session_token.isNotBlank()) db.tokens[h.session_token]?.let { db.users[it] }
        else db.users[h.user_id]?.takeIf { it.kind == KIND_GUEST && it.id !in db.tokens.values }
        if (u == null) return send(s, "Error", ErrorMsg.serializer(), ErrorMsg(401, "登入憑證無效，請重新登入"))
        s.user = u
        s.device = h.device_id
        val org = db.org
        send(s, "Welcome", Welcome.serializer(), Welcome(
            session_token = h.session_token,
            token_ttl_seconds = 86_400,
            channels = db.channels.values.filter { visible(u, it) }.map {
                ChannelInfo(it.id, it.name, mode = it.mode, owner_type = it.ownerType, owner_id = it.ownerId,
                    priority = it.priority, display_order = it.order)
            },
            roster = roster(),
            directory = db.users.values.map { DirectoryPerson(it.id, it.callsign, org?.name.orEmpty(), it.kind) },
            identity = Identity(u.id, u.callsign, org?.id.orEmpty(), u.kind),
            server_version = "stub-1",
            capabilities = if (u.kind == KIND_ADMIN) listOf("broadcast", "admin") else emptyList(),
            orgs = listOfNotNull(org),
            starred_channel_ids = db.stars[u.id].orEmpty().toList(),
            tab_aliases = db.aliases[u.id].orEmpty(),
        ))
        rosterToAll()
    }

    private fun requestTalk(s: Session, u: User, ch: String) {
        val channel = db.channels[ch]
        val holder = floors[ch]?.takeIf { it.userId != u.id }
        val reason = when {
            channel == null || ch !in s.joined -> "尚未加入頻道"
            channel.priority == "emergency" && u.kind != KIND_ADMIN -> "緊急頻道需 broadcast 權限"
            holder != null -> "頻道忙線：${db.users[holder.userId]?.callsign ?: holder.userId} 發言中"
            else -> null
        }
        if (reason != null) send(s, "TalkDenied", TalkDeniedMsg.serializer(), TalkDeniedMsg(ch, reason))
        else grant(ch, u.id, TALK_MS, sos = false)
    }

    private fun grant(ch: String, userId: String, forMs: Long, sos: Boolean) {
        val floor = Floor(userId, System.currentTimeMillis() + forMs)
        floors[ch] = floor
        toMembers(ch, "TalkGranted", TalkGrantedMsg.serializer(), TalkGrantedMsg(ch, userId, floor.expires, sos = sos))
        timers.schedule({ synchronized(lock) { if (floors[ch] === floor) release(ch) } }, forMs, TimeUnit.MILLISECONDS)
    }

    private fun releaseIfHolder(s: Session, ch: String) {
        if (floors[ch]?.userId == s.user?.id) release(ch)
    }

    private fun release(ch: String) {
        val f = floors.remove(ch) ?: return
        toMembers(ch, "TalkReleased", TalkReleasedMsg.serializer(), TalkReleasedMsg(ch, f.userId))
    }

    private fun roster() = sessions.mapNotNull { s ->
        s.user?.let { RosterEntry(it.id, s.device, it.callsign, it.kind) }
    }.distinctBy { it.user_id to it.device_id }

    private fun rosterToAll() {
        val r = RosterUpdateMsg(roster())
        sessions.filter { it.user != null }.forEach { send(it, "RosterUpdate", RosterUpdateMsg.serializer(), r) }
    }

    private fun <T> toMembers(ch: String, type: String, ser: KSerializer<T>, payload: T) =
        sessions.filter { ch in it.joined }.forEach { send(it, type, ser, payload) }

    private fun <T> send(s: Session, type: String, ser: KSerializer<T>, payload: T) {
        val env = Envelope(++msgId, System.currentTimeMillis(), type, json.encodeToJsonElement(ser, payload))
        s.ws.send(json.encodeToString(Envelope.serializer(), env))
    }

    private fun nextMsgId() = "m-${++msgId}"

    /** The answer to an SDP offer: the same media sections, each direction mirrored. */
    private fun answerFor(offer: String): String = offer.lines().filter { it.isNotBlank() }.joinToString("\r\n", postfix = "\r\n") { line ->
        when (line) {
            "a=sendonly" -> "a=recvonly"
            "a=recvonly" -> "a=sendonly"
            else -> if (line.startsWith("o=")) "o=syvirio-server ${msgId} 1 IN IP4 0.0.0.0" else line
        }
    }

    private companion object {
        const val KIND_ADMIN = "admin"
        const val KIND_MEMBER = "member"
        const val KIND_GUEST = "guest"
        const val OWNER_ORG = "org"
        const val OWNER_USER = "user"
        const val TALK_MS = 60_000L
        const val SOS_MS = 15_000L
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
