/*
 * Serializable message wrapper holding an id, a Unix-millisecond timestamp, a type string and a
 * raw JSON payload.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Envelope(
    val msg_id: Long,
    val ts_unix_ms: Long,
    val type: String,
    val payload: JsonElement
)
