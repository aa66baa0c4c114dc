package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class ChannelClickAction(
    private val onChannelClick: Function1<ChannelInfo, Unit>,
    private val ch: ChannelInfo
) : Function0<Unit> {
    /**
     * Captures the channel so a click needs no arguments to report it.
     */
    override operator fun invoke() {
        onChannelClick.invoke(ch)
    }
}
