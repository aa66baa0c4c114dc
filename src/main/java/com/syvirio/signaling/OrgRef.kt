/*
 * Serializable pair of id and name, each defaulting to an empty string.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class OrgRef(val id: String = "", val name: String = "")
