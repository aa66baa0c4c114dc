/*
 * Adapts a per-channel volume callback to a single-Float listener, passing each value on unchanged
 * with the channel id.
 */
package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class MonitorVolumeChange(
    private val onMonitorVolume: (String, Float) -> Unit,
    private val ch: ChannelInfo
) : (Float) -> Unit {
    override operator fun invoke(v: Float) {
        onMonitorVolume(ch.id, v)
    }
}
