/*
 * Binds one channel to the set-battle callback and passes it on each no-argument invocation.
 */
package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class SetBattleAction(
    private val onSetBattle: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo
) : () -> Unit {
    override operator fun invoke() {
        onSetBattle(ch)
    }
}
