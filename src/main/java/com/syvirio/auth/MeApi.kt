/*
 * Calls the signed-in user's routes under NetworkContract.Me, passing the session token to
 * Http.call on every request. Reads decode the reply into MyChannel, a list, or a single string
 * taken from one key, while writes map the reply to Unit. createChannel and updateChannel share
 * channelBody for the request and channel for the reply, so both send name and mode and read back
 * the channel object.
 */
package com.syvirio.auth

import com.syvirio.ui.NetworkContract.Me
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The signed-in user's own channels, stars, tab aliases and invites. */
object MeApi {
    /**
     * name and mode have defaults, so a reply lacking them still decodes; id has none and must be
     * present.
     */
    @Serializable
    data class MyChannel(val id: String, val name: String = "", val mode: String = "ptt")

    /**
     * The list is read from the KEY_CHANNELS entry; getValue throws NoSuchElementException when
     * the reply lacks it.
     */
    suspend fun listChannels(baseUrl: String, token: String): Result<List<MyChannel>> =
        Http.call("GET", baseUrl + Me.CHANNELS, token).map { o ->
            Http.json.decodeFromJsonElement(ListSerializer(MyChannel.serializer()), o.getValue(Me.KEY_CHANNELS))
        }

    /**
     * The reply object itself is the created channel, decoded by channel.
     */
    suspend fun createChannel(baseUrl: String, token: String, name: String, mode: String): Result<MyChannel> =
        Http.call("POST", baseUrl + Me.CHANNELS, token, channelBody(name, mode)).map(::channel)

    /**
     * For example, id abc is sent as PUT to <base><CHANNELS>/abc with the new name and mode.
     */
    suspend fun updateChannel(baseUrl: String, token: String, id: String, name: String, mode: String): Result<MyChannel> =
        Http.call("PUT", "$baseUrl${Me.CHANNELS}/$id", token, channelBody(name, mode)).map(::channel)

    /**
     * Http.call sends no body for DELETE, and any 2xx reply counts as done.
     */
    suspend fun deleteChannel(baseUrl: String, token: String, id: String): Result<Unit> =
        Http.call("DELETE", "$baseUrl${Me.CHANNELS}/$id", token).map { }

    suspend fun stars(baseUrl: String, token: String): Result<List<String>> =
        Http.call("GET", baseUrl + Me.STARS, token).map { o ->
            Http.json.decodeFromJsonElement(ListSerializer(String.serializer()), o.getValue(Me.KEY_CHANNEL_IDS))
        }

    /**
     * The body carries the wanted state, not a toggle; the channel list passes the negation of the
     * channel's current star.
     */
    suspend fun setStar(baseUrl: String, token: String, channelId: String, starred: Boolean): Result<Unit> =
        Http.call("PUT", baseUrl + Me.STARS, token, buildJsonObject {
            put(Me.KEY_CHANNEL_ID, channelId); put(Me.KEY_STARRED, starred)
        }).map { }

    /** A blank alias clears the tab's alias. */
    suspend fun setTabAlias(baseUrl: String, token: String, key: String, alias: String): Result<Unit> =
        Http.call("PUT", baseUrl + Me.TAB_ALIASES, token, buildJsonObject {
            put(Me.KEY_KEY, key); put(Me.KEY_ALIAS, alias)
        }).map { }

    /** The channel's invite code, which INVITE and GUEST_PASS logins and [joinByCode] redeem. */
    suspend fun invite(baseUrl: String, token: String, channelId: String): Result<String> =
        Http.call("POST", "$baseUrl${Me.CHANNELS}/$channelId${Me.INVITE_SUFFIX}", token)
            .map { Http.json.decodeFromJsonElement(String.serializer(), it.getValue(Me.KEY_CODE)) }

    /** Joins the channel of [code]; answers the channel's id. */
    suspend fun joinByCode(baseUrl: String, token: String, code: String): Result<String> =
        Http.call("POST", baseUrl + Me.JOIN, token, buildJsonObject { put(Me.KEY_CODE, code) })
            .map { Http.json.decodeFromJsonElement(String.serializer(), it.getValue(Me.KEY_CHANNEL_ID)) }

    /**
     * mode is sent as given; the ptt default applies only when a reply is decoded.
     */
    private fun channelBody(name: String, mode: String) = buildJsonObject { put(Me.KEY_NAME, name); put(Me.KEY_MODE, mode) }

    private fun channel(o: kotlinx.serialization.json.JsonObject) = Http.json.decodeFromJsonElement(MyChannel.serializer(), o)
}
