/*
 * Checks that starring a channel and setting a tab alias update the controller at once, and that
 * both are kept on the server, so the Welcome of a later login brings them back.
 */
package com.syvirio.ui

import com.syvirio.LOOPBACK
import com.syvirio.SIGNAL
import com.syvirio.adminToken
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.Role
import com.syvirio.signaling.SessionController.State
import com.syvirio.startPhoneServer
import com.syvirio.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionViewModelTest {
    @Test
    fun starsAndAliasesShowAtOnceAndComeBackInTheNextWelcome() {
        startPhoneServer()
        val creds = Credentials(SIGNAL, "boss", "dev-1", "demo", Role.COMMANDER, adminToken())
        val vm = SessionViewModel()
        vm.login(creds)
        waitFor { vm.state.value is State.Connected }
        val channel = (vm.state.value as State.Connected).welcome.channels.first().id
        vm.setStar(LOOPBACK, creds.sessionToken, channel, true)
        vm.setTabAlias(LOOPBACK, creds.sessionToken, "fav", "常用")
        assertEquals(setOf(channel), vm.controller.starred.value)
        assertEquals(mapOf("fav" to "常用"), vm.controller.tabAliases.value)

        vm.logout()
        assertEquals(State.Idle, vm.state.value)
        Thread.sleep(500) // the two saves are in flight
        // Clears the local copies, so the values checked after the next login can only come from
        // the new Welcome.
        vm.controller.setStarredAll(emptySet())
        vm.controller.setTabAliasesAll(emptyMap())
        vm.login(creds)
        waitFor { vm.state.value is State.Connected }
        val welcome = (vm.state.value as State.Connected).welcome
        assertEquals(listOf(channel), welcome.starred_channel_ids)
        assertEquals(mapOf("fav" to "常用"), welcome.tab_aliases)
        vm.logout()
    }
}
