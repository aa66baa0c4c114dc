/*
 * Serializable message holding just a channel id, under the key channel_id.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class ChannelMsg(val channel_id: String)
