/*
 * Orders channels by ascending display_order using compareValues, so equal orders compare as 0.
 */
package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class DisplayOrderComparator : Comparator<ChannelInfo> {
    override fun compare(a: ChannelInfo, b: ChannelInfo): Int {
        return compareValues(
            a.display_order, b.display_order
        )
    }
}
