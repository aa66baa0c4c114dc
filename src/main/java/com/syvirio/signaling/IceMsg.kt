/*
 * Serializable ICE candidate message for one channel; mid and index fall back to defaults when
 * omitted.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class IceMsg(
    val channel_id: String,
    val candidate: String,
    val sdp_mid: String = "",
    val sdp_mline_index: Int = 0,
)
