/*
 * Reads a server's first-run status and admin list, and resets an admin's password, all without a
 * session token. Each call goes through Http.call, and replies decode into Status or AdminEntry.
 */
package com.syvirio.auth

import com.syvirio.ui.NetworkContract.Setup
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** First-run state and the loopback-only admin recovery of a phone's server. */
object SetupApi {
    /**
     * A reply without needs_setup reads as false.
     */
    @Serializable
    data class Status(val needs_setup: Boolean = false)

    @Serializable
    data class AdminEntry(val username: String)

    suspend fun status(baseUrl: String): Result<Status> =
        Http.call("GET", baseUrl + Setup.STATUS).map { Http.json.decodeFromJsonElement(Status.serializer(), it) }

    /**
     * A reply with no KEY_ADMINS entry yields an empty list, not an error.
     */
    suspend fun admins(baseUrl: String): Result<List<AdminEntry>> =
        Http.call("GET", baseUrl + Setup.ADMINS).map { o ->
            o[Setup.KEY_ADMINS]?.let { Http.json.decodeFromJsonElement(AdminListSerializer, it) } ?: emptyList()
        }

    suspend fun reset(baseUrl: String, username: String, newPassword: String): Result<Unit> =
        Http.call("POST", baseUrl + Setup.RESET, body = buildJsonObject {
            // The user is named with Auth's username key, the same one a login sends.
            put(com.syvirio.ui.NetworkContract.Auth.KEY_USERNAME, username)
            put(Setup.KEY_NEW_PASSWORD, newPassword)
        }).map { }

    private val AdminListSerializer = kotlinx.serialization.builtins.ListSerializer(AdminEntry.serializer())
}
