package com.syvirio.server

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide state of the hotspot started for the embedded server.
 * Any screen can read whether a hotspot is up and its SSID + password.
 *
 * mutableStateOf fields here make Compose recompose whenever the
 * hotspot's status changes.
 */
object HotspotState {
    /** Non-null only while a reservation is active. */
    var info: HotspotInfo? by mutableStateOf(null)
        internal set

    /** Non-null after the latest startLocalOnlyHotspot call failed.
     *  Reset to null whenever a reservation comes online. */
    var error: String? by mutableStateOf(null)
        internal set
}
