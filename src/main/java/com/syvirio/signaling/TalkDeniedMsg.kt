/*
 * Serializable channel id and reason; both are required because neither has a default.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class TalkDeniedMsg(
    val channel_id: String,
    val reason: String,
)
