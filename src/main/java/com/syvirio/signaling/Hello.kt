/*
 * Serializable greeting naming device, user, site, protocol version, role and capability list, all
 * required.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class Hello(
    val proto_version: String,
    val device_id: String,
    val user_id: String,
    val site_id: String,
    val role: Int,
    val capabilities: List<String>,
    val device_cert: ByteArray? = null,
    val session_token: String = "",
)
