/*
 * Serializable chat message where only channel_id is required; other fields default to empty or
 * zero.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String = "",
    val channel_id: String,
    val sender_id: String = "",
    val text: String = "",
    val sent_unix_ms: Long = 0L,
)
