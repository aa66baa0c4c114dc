/*
 * Holds the signed-in session for an activity as one SessionController running on the ViewModel's
 * scope, whose state flow the screens read. Login, logout and welcome refresh pass straight to the
 * controller. Star and tab-alias changes update the controller first, so the screen changes at
 * once, then send the same change to the server in a launched coroutine whose result is ignored.
 * The empty top-level flows stand in for room-session flows when there is no session.
 */
package com.syvirio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvirio.auth.MeApi
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.SessionController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** 無 RoomSession 時，頻道列表改讀這些空的 flow。 */
val EMPTY_MONITORED: StateFlow<Set<String>> = MutableStateFlow(emptySet())
val EMPTY_ACTIVE: StateFlow<String?> = MutableStateFlow(null)
val EMPTY_VOLUMES: StateFlow<Map<String, Float>> = MutableStateFlow(emptyMap())

/**
 * Activity 範圍的登入工作階段：包住 [SessionController]；最愛與分頁別名先在本機改（畫面立即更新），
 * 再存到伺服器。
 */
class SessionViewModel : ViewModel() {
    // Built on viewModelScope, so the controller's coroutines end when the ViewModel is cleared.
    val controller = SessionController(viewModelScope)
    val state: StateFlow<SessionController.State> = controller.state

    fun login(creds: Credentials) = controller.login(creds)

    fun logout() = controller.disconnect()

    fun refreshWelcome() = controller.refreshWelcome()

    /** Replaces the starred set with the server's; a session without a token has none there. */
    fun refreshStarred(httpBase: String, sessionToken: String) {
        if (sessionToken.isBlank()) return
        // Only onSuccess acts, so a failed fetch keeps the starred set already held.
        viewModelScope.launch { MeApi.stars(httpBase, sessionToken).onSuccess { controller.setStarredAll(it) } }
    }

    fun setStar(httpBase: String, sessionToken: String, channelId: String, starred: Boolean) {
        controller.setStar(channelId, starred)
        viewModelScope.launch { MeApi.setStar(httpBase, sessionToken, channelId, starred) }
    }

    fun setTabAlias(httpBase: String, sessionToken: String, tabKey: String, alias: String) {
        controller.setTabAlias(tabKey, alias)
        viewModelScope.launch { MeApi.setTabAlias(httpBase, sessionToken, tabKey, alias) }
    }

    // Clearing the ViewModel disconnects the same way logout does.
    override fun onCleared() = controller.disconnect()
}
