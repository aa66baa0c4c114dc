/*
 * Serializable credential holder whose four fields all default to empty, so decoding succeeds
 * without them.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class TurnCreds(
    val urls: List<String> = emptyList(),
    val username: String = "",
    val password: String = "",
    val realm: String = "",
)
