/*
 * Holds one chunk of a channel attachment, positioned by chunk_index among chunk_count.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

/**
 * Decoding requires channel_id, the only field without a default.
 */
@Serializable
data class AttachmentMsg(
    val id: String = "",
    val channel_id: String,
    val sender_id: String = "",
    val name: String = "",
    val mime: String = "",
    val total_bytes: Long = 0,
    val chunk_index: Int = 0,
    val chunk_count: Int = 0,
    val data: String = "",
)
