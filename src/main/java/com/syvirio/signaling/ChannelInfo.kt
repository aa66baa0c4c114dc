package com.syvirio.signaling

import kotlinx.serialization.Serializable

/** Channel definition with access lists and display metadata. */
@Serializable
data class ChannelInfo(
    val id: String,
    val name: String = "",
    val allowed_roles: List<String> = emptyList(),
    val allowed_groups: List<String> = emptyList(),
    val mode: String = "ptt",
    val owner_type: String = "",
    val owner_id: String = "",
    val priority: String = "",
    val function: String = "",
    val assignment: String = "",
    val remarks: String = "",
    val display_order: Int = 0,
)
