/*
 * Four roles, each with an integer wire code and a display label.
 */
package com.syvirio.signaling

enum class Role(val wire: Int, val label: String) {
    COMMANDER(1, "指揮"),
    LOGISTICS(2, "後勤"),
    NURSE(3, "護理"),
    DOCTOR(4, "醫師");

    companion object {
        /**
         * Any code with no matching role, such as from(0) or from(9), returns DOCTOR instead of
         * failing.
         */
        fun from(wire: Int): Role = entries.firstOrNull { it.wire == wire } ?: DOCTOR
    }
}
