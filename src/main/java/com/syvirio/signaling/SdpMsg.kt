/*
 * Serializable SDP text tied to a channel id; decoding requires both fields.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class SdpMsg(
    val channel_id: String,
    val sdp: String,
)
