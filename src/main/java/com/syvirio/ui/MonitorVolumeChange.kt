package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class MonitorVolumeChange(
    private val onMonitorVolume: Function2<String, Float, Unit>,
    private val ch: ChannelInfo
) : Function1<Float, Unit> {
    /**
     * Adds the channel id to each volume value the slider reports.
     */
    override operator fun invoke(v: Float) {
        onMonitorVolume.invoke(ch.id, v)
    }
}
