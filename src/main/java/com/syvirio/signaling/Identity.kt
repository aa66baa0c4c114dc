/*
 * Serializable identity record; every field defaults to empty, so decoding accepts input with any
 * keys missing.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class Identity(
    val user_id: String = "",
    val callsign: String = "",
    val org_id: String = "",
    val kind: String = "",
)
