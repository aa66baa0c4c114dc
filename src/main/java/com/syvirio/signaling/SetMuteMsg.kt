/*
 * Serializable message asking to set one device's mute flag in one channel.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class SetMuteMsg(
    val channel_id: String,
    val device_id: String,
    val muted: Boolean,
)
