/*
 * Models a kotlinx.serialization message that bundles a session token and its lifetime in seconds
 * with channel, roster, directory and org lists, plus optional identity and turn data.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is missing from the input.
 */
@Serializable
data class Welcome(
    val session_token: String = "",
    val token_ttl_seconds: Int = 0,
    val channels: List<ChannelInfo> = emptyList(),
    val roster: List<RosterEntry> = emptyList(),
    val directory: List<DirectoryPerson> = emptyList(),
    val identity: Identity? = null,
    val turn: TurnCreds? = null,
    val server_version: String = "",
    val capabilities: List<String> = emptyList(),
    val orgs: List<OrgRef> = emptyList(),
    val starred_channel_ids: List<String> = emptyList(),
    val tab_aliases: Map<String, String> = emptyMap(),
)
