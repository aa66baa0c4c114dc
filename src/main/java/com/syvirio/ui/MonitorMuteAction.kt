/*
 * Requests a mute flip for its channel: an id already in monitorMuted is sent false, any other id
 * true.
 */
package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class MonitorMuteAction(
    private val onMonitorMute: (String, Boolean) -> Unit,
    private val ch: ChannelInfo,
    private val monitorMuted: Set<String>
) : () -> Unit {
    override operator fun invoke() {
        onMonitorMute(ch.id, !monitorMuted.contains(ch.id))
    }
}
