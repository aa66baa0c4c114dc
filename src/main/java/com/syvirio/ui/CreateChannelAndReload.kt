/*
 * Creates a channel via MeApi; on success it sets a message naming the channel, notifies the
 * caller and reloads the channel list.
 */
package com.syvirio.ui

import androidx.compose.runtime.MutableState
import com.syvirio.auth.MeApi

internal suspend fun createChannelAndReload(
    baseUrl: String,
    sessionToken: String,
    name: String,
    mode: String,
    onChanged: () -> Unit,
    okState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    channelsState: MutableState<List<MeApi.MyChannel>>,
    errState: MutableState<String?>,
) {
    // Failure only sets the error state, to the exception message, possibly null.
    MeApi.createChannel(baseUrl, sessionToken, name, mode)
        .onSuccess {
            okState.value = "已建立「$name」"
            onChanged()
            reload(baseUrl, sessionToken, loadingState, channelsState, errState)
        }
        .onFailure { errState.value = it.message }
}
