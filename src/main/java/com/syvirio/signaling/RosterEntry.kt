/*
 * Serializable roster record for one user's device; missing name, role and online fields decode to
 * defaults, with online as true.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class RosterEntry(
    val user_id: String,
    val device_id: String,
    val display_name: String = "",
    val role: String = "",
    val online: Boolean = true,
)
