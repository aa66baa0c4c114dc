/*
 * Forwards only its channel's id to the monitor-toggle callback each time it is invoked.
 */
package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class ToggleMonitorAction(
    private val onToggleMonitor: (String) -> Unit,
    private val ch: ChannelInfo
) : () -> Unit {
    override operator fun invoke() {
        onToggleMonitor(ch.id)
    }
}
