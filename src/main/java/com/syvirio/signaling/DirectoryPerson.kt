/*
 * Serializable directory entry keyed by id; other fields have defaults, so decoded JSON may omit
 * them.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryPerson(
    val id: String,
    val display_name: String = "",
    val unit: String = "",
    val role: String = "",
    val status: String = "active"
)
