/*
 * Breaks ties of the wrapped comparator by display name, or by id when the name is blank.
 */
package com.syvirio.ui

import com.syvirio.signaling.ChannelInfo

class NameTieBreakComparator(
    private val first: Comparator<ChannelInfo>
) : Comparator<ChannelInfo> {
    override fun compare(a: ChannelInfo, b: ChannelInfo): Int {
        val r: Int = first.compare(a, b)
        return if (r != 0) r else compareValues(
            if (a.name.isBlank()) a.id else a.name,
            if (b.name.isBlank()) b.id else b.name
        )
    }
}
