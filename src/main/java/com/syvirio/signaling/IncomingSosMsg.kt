package com.syvirio.signaling

import kotlinx.serialization.Serializable

// Inbound SOS message.
@Serializable
data class IncomingSosMsg(
    val channel_id: String = "",
    val user_id: String = "",
    val note: String = "",
)
