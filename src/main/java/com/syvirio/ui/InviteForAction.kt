/*
 * When invoked, writes its channel into shared Compose state, so readers of inviteFor recompose
 * with that channel.
 */
package com.syvirio.ui

import androidx.compose.runtime.MutableState
import com.syvirio.signaling.ChannelInfo

class InviteForAction(
    private val ch: ChannelInfo,
    private val inviteFor: MutableState<ChannelInfo>
) : () -> Unit {
    override operator fun invoke() {
        inviteFor.value = ch
    }
}
