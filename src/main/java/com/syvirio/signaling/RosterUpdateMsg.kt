/*
 * Serializable batch of roster entries; a message with no entries field decodes to an empty list.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class RosterUpdateMsg(
    val entries: List<RosterEntry> = emptyList(),
)
