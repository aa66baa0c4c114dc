/*
 * Renders the channel at a lazy-list index as a row whose click handlers store it as the editing
 * or delete target.
 */
package com.syvirio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syvirio.auth.MeApi

class ChannelItemContent(
    private val items: List<MeApi.MyChannel>,
    private val editingState: MutableState<MeApi.MyChannel?>,
    private val confirmDeleteState: MutableState<MeApi.MyChannel?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An out-of-range index throws; keying remember on ch gives a different channel at this
        // index new handlers.
        val ch = items[index]
        // Click handlers are remembered per channel so rows keep stable callbacks
        ChannelRowItem(
            ch,
            remember(ch) { { editingState.value = ch } },
            remember(ch) { { confirmDeleteState.value = ch } },
        )
    }
}
