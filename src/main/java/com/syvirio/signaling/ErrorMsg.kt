/*
 * Serializable error payload whose code and message fall back to zero and empty when absent.
 */
package com.syvirio.signaling

import kotlinx.serialization.Serializable

@Serializable
data class ErrorMsg(
    val code: Int = 0,
    val message: String = "",
)
