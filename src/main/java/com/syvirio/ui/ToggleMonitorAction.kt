package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class ToggleMonitorAction(
    private val onToggleMonitor: Function1<String, Unit>,
    private val ch: ChannelInfo
) : Function0<Unit> {
    /**
     * Passes only the channel id, not the whole channel, to the toggle.
     */
    override operator fun invoke() {
        onToggleMonitor.invoke(ch.id)
    }
}
