/*
 * Binds one channel to a click callback, so invoking it with no arguments passes that channel on.
 */
package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class ChannelClickAction(
    private val onChannelClick: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo
) : () -> Unit {
    override operator fun invoke() {
        onChannelClick(ch)
    }
}
