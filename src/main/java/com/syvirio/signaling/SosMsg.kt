/*
 * Serializable SOS message with one reason string; "manual" is used when it is omitted.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class SosMsg(
    val reason: String = "manual",
)
