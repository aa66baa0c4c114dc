/*
 * Serializable message with channel and user IDs; preempted and replay decode as false when
 * absent.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class TalkReleasedMsg(
    val channel_id: String,
    val user_id: String,
    val preempted: Boolean = false,
    val replay: Boolean = false,
)
