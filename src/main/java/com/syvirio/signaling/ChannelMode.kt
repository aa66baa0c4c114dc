/*
 * Maps wire mode strings to an enum: only the exact value "intercom" yields INTERCOM, while null
 * or anything else yields PTT.
 */
package com.syvirio.signaling

enum class ChannelMode(val wire: String) {
    PTT("ptt"),
    INTERCOM("intercom");

    companion object {
        fun from(value: String?): ChannelMode {
            return when (value) {
                "intercom" -> INTERCOM
                else -> PTT
            }
        }
    }
}
