/*
 * Connection details for a server; unlike the messages not serializable, and sessionToken defaults
 * to empty.
 */
package com.syvirio.signaling

data class Credentials(
    val serverUrl: String,
    val userId: String,
    val deviceId: String,
    val siteId: String,
    val role: Role,
    val sessionToken: String = "",
)
