/*
 * Signs a user into a SyviRio server. Each of the four entry calls builds a JSON body from
 * NetworkContract.Auth keys and appends its route to the HTTP base. It then goes through the
 * shared post, which sends the body with Http.call and decodes the reply into Login, so every way
 * in answers the same three fields. httpBaseFromSignal derives that base from the signaling URL.
 */
package com.syvirio.auth

import com.syvirio.ui.NetworkContract.Auth
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The four ways in (see [com.syvirio.ui.AuthMode]); each answers the session token and user id. */
object AuthService {
    /** [token] is blank for a guest without a pass. */
    @Serializable
    data class Login(val token: String = "", val user_id: String = "", val callsign: String = "")

    /** wss://host:port/signal → https://host:port (ws:// → http://). */
    fun httpBaseFromSignal(signalUrl: String): String {
        val u = signalUrl.trim().replaceFirst(Regex("^ws(s?)://"), "http$1://")
        /**
         * The slash search starts past the ://, so in that example it finds the slash before
         * signal and drops /signal.
         */
        val slash = u.indexOf('/', u.indexOf("://") + 3)
        return if (slash < 0) u else u.substring(0, slash)
    }

    suspend fun login(baseUrl: String, username: String, password: String): Result<Login> =
        post(baseUrl + Auth.LOGIN, buildJsonObject {
            put(Auth.KEY_USERNAME, username); put(Auth.KEY_PASSWORD, password)
        })

    suspend fun redeemInvite(baseUrl: String, code: String, username: String, password: String, callsign: String): Result<Login> =
        post(baseUrl + Auth.INVITE, buildJsonObject {
            put(Auth.KEY_CODE, code); put(Auth.KEY_USERNAME, username)
            put(Auth.KEY_PASSWORD, password); put(Auth.KEY_CALLSIGN, callsign)
        })

    suspend fun guestPass(baseUrl: String, code: String, callsign: String): Result<Login> =
        post(baseUrl + Auth.GUEST_PASS, buildJsonObject { put(Auth.KEY_CODE, code); put(Auth.KEY_CALLSIGN, callsign) })

    suspend fun guest(baseUrl: String, callsign: String): Result<Login> =
        post(baseUrl + Auth.GUEST, buildJsonObject { put(Auth.KEY_CALLSIGN, callsign) })

    /**
     * Login's defaults fill any field the reply omits, so a guest reply with no token decodes with
     * a blank one.
     */
    private suspend fun post(url: String, body: JsonObject): Result<Login> =
        Http.call("POST", url, body = body).map { Http.json.decodeFromJsonElement(Login.serializer(), it) }
}
