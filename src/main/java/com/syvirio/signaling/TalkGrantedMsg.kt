/*
 * Serializable grant for a channel and user, expiring at a Unix-millisecond time; the sos and
 * replay flags default to false.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class TalkGrantedMsg(
    val channel_id: String,
    val user_id: String,
    val expires_unix_ms: Long,
    val sos: Boolean = false,
    val replay: Boolean = false,
)
