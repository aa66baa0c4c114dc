/*
 * Drives a phone server started in-process over loopback, through its REST helpers and its
 * signaling socket. Each test starts the service, bootstraps the admin "boss" and then checks one
 * area: what setup data survives a restart in each tier, signaling login, every account mode and
 * admin reset, and channel ownership with floor control. Signaling sessions are opened by connect
 * and kept in a list so that the After hook disconnects each of them.
 */
package com.syvirio.auth

import com.syvirio.LOOPBACK
import com.syvirio.SIGNAL
import com.syvirio.adminToken
import com.syvirio.await
import com.syvirio.bootstrap
import com.syvirio.expect
import com.syvirio.signaling.ChannelMsg
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.Role
import com.syvirio.signaling.SessionController
import com.syvirio.signaling.SessionController.State
import com.syvirio.signaling.TalkDeniedMsg
import com.syvirio.startPhoneServer
import com.syvirio.ui.NetworkContract
import com.syvirio.ui.cloudReachable
import com.syvirio.ui.friendlyBootstrapError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneServerApiTest {
    /**
     * Every session opened by connect, so that teardown can disconnect it.
     */
    private val sessions = mutableListOf<SessionController>()

    @After
    fun disconnect() = sessions.forEach { it.disconnect() }

    private fun connect(token: String, user: String = "boss"): SessionController {
        // Runs on the IO dispatcher so that the blocking await below can wait for it without
        // deadlocking.
        val c = SessionController(CoroutineScope(Dispatchers.IO)).also { sessions += it }
        c.login(Credentials(SIGNAL, user, "dev-$user", "demo", Role.COMMANDER, token))
        // Waits for either end state, so callers can assert success or failure on state.value.
        await { c.state.first { it is State.Connected || it is State.Failed } }
        return c
    }

    @Test
    fun firstRunSetupIsKeptInTheDbFileOnlyInCTier() {
        val service = startPhoneServer()
        assertTrue(await { SetupApi.status(LOOPBACK) }.getOrThrow().needs_setup)
        // A too-short password is rejected with ok=false.
        val weak = bootstrap("abc")!!
        assertFalse(weak.getBoolean("ok"))
        // The error code is compared through friendlyBootstrapError, so the test checks the
        // mapping and does not pin its wording.
        assertEquals(friendlyBootstrapError("weak_password"), friendlyBootstrapError(weak.getString(NetworkContract.Bootstrap.KEY_ERR)))
        assertTrue(friendlyBootstrapError(weak.getString(NetworkContract.Bootstrap.KEY_ERR)).contains("8"))
        assertTrue(adminToken().isNotEmpty())
        assertFalse(await { SetupApi.status(LOOPBACK) }.getOrThrow().needs_setup)

        // Once the service is destroyed, status fails because nothing is listening.
        service.destroy()
        assertTrue(await { SetupApi.status(LOOPBACK) }.isFailure)
        startPhoneServer()
        // A fresh C-tier start still knows boss and password1, so the setup was kept on disk.
        assertEquals("boss", await { AuthService.login(LOOPBACK, "boss", "password1") }.getOrThrow().user_id)
        assertTrue(await { AuthService.login(LOOPBACK, "boss", "wrong-pass") }.isFailure)
    }

    @Test
    fun eTierKeepsNothing() {
        // The emergency server is bootstrapped, then destroyed and restarted; needs_setup is true
        // again because the E tier kept nothing.
        startPhoneServer(emergency = true).also { bootstrap() }.destroy()
        startPhoneServer(emergency = true)
        assertTrue(await { SetupApi.status(LOOPBACK) }.getOrThrow().needs_setup)
        // Its self-signed certificate is trusted at its LAN address only, not under a host name.
        assertTrue(await { cloudReachable(SIGNAL) })
        assertFalse(await { cloudReachable("wss://localhost:8443/signal") })
    }

    @Test
    fun signalingLoginReachesWelcomeWithSeededChannelAndRefusesBadToken() {
        startPhoneServer()
        val token = adminToken()
        // The cast throws if login failed, and that fails the test.
        val ok = connect(token).state.value as State.Connected
        // The bootstrap seeds exactly one channel, and its priority is emergency.
        assertEquals(listOf("emergency"), ok.welcome.channels.map { it.priority })
        assertTrue(ok.welcome.capabilities.contains("broadcast"))
        // A bad token ends in Failed, carrying the reason text shown to the user.
        assertEquals("登入憑證無效，請重新登入", (connect("bad-token").state.value as State.Failed).reason)
    }

    @Test
    fun everyLoginModeAndAdminResetOverLoopback() {
        startPhoneServer()
        val admin = adminToken()
        val mine = await { MeApi.createChannel(LOOPBACK, admin, "Team", "ptt") }.getOrThrow()
        // The invite code is issued for the admin's new channel and is used for both the invite
        // and the guest-pass logins.
        val code = await { MeApi.invite(LOOPBACK, admin, mine.id) }.getOrThrow()

        val invited = await { AuthService.redeemInvite(LOOPBACK, code, "ann", "annpass99", "Ann") }.getOrThrow()
        assertTrue(invited.token.isNotEmpty())
        assertEquals("ann", await { AuthService.login(LOOPBACK, "ann", "annpass99") }.getOrThrow().user_id)
        assertTrue(await { AuthService.guestPass(LOOPBACK, code, "Visitor") }.getOrThrow().token.isNotEmpty())
        val guest = await { AuthService.guest(LOOPBACK, "Walker") }.getOrThrow()
        // A plain guest gets no token; it then connects by user id alone with an empty token.
        assertEquals("", guest.token)
        assertTrue(connect("", guest.user_id).state.value is State.Connected)
        // A wrong password surfaces the server's user-facing message as the exception message.
        assertEquals("帳號或密碼錯誤", await { AuthService.login(LOOPBACK, "ann", "nope") }.exceptionOrNull()?.message)

        assertEquals(listOf("boss"), await { SetupApi.admins(LOOPBACK) }.getOrThrow().map { it.username })
        // The reset replaces boss's password, so the old one fails and the new one works.
        assertTrue(await { SetupApi.reset(LOOPBACK, "boss", "newpass123") }.isSuccess)
        assertTrue(await { AuthService.login(LOOPBACK, "boss", "password1") }.isFailure)
        assertTrue(await { AuthService.login(LOOPBACK, "boss", "newpass123") }.isSuccess)
    }

    @Test
    fun myChannelsAndFloorControl() {
        startPhoneServer()
        val admin = adminToken()
        val a = await { MeApi.createChannel(LOOPBACK, admin, "Alpha", "ptt") }.getOrThrow()
        await { MeApi.createChannel(LOOPBACK, admin, "Bravo", "intercom") }.getOrThrow()
        await { MeApi.updateChannel(LOOPBACK, admin, a.id, "Alpha-1", "intercom") }.getOrThrow()
        val b = await { MeApi.listChannels(LOOPBACK, admin) }.getOrThrow().first { it.name == "Bravo" }
        await { MeApi.deleteChannel(LOOPBACK, admin, b.id) }.getOrThrow()
        // Equality with a one-item list checks that Bravo is gone and that Alpha was renamed and
        // switched to intercom.
        assertEquals(listOf(MeApi.MyChannel(a.id, "Alpha-1", "intercom")), await { MeApi.listChannels(LOOPBACK, admin) }.getOrThrow())
        val code = await { MeApi.invite(LOOPBACK, admin, a.id) }.getOrThrow()
        val ann = await { AuthService.redeemInvite(LOOPBACK, code, "ann", "annpass99", "Ann") }.getOrThrow().token
        // ann joined through the invite but does not own the channel, so deleting it fails.
        assertTrue(await { MeApi.deleteChannel(LOOPBACK, ann, a.id) }.isFailure)

        val boss = connect(admin).signaling!!
        val annSession = connect(ann, "ann")
        val emergency = (annSession.state.value as State.Connected).welcome.channels.first { it.priority == "emergency" }.id
        val annClient = annSession.signaling!!
        // Both clients join both Alpha and the emergency channel before anyone asks for the floor.
        listOf(boss, annClient).forEach { c -> listOf(a.id, emergency).forEach { c.send("JoinChannel", ChannelMsg(it)) } }
        // boss takes Alpha's floor first, so ann's later request there must be denied.
        await { boss.expect("TalkGranted") { boss.send("RequestTalk", ChannelMsg(a.id)) } }
        // expect starts listening before the request is sent, so the reply cannot be missed.
        fun denied(ch: String) = await { annClient.expect("TalkDenied") { annClient.send("RequestTalk", ChannelMsg(ch)) } }
            .let { Json.decodeFromJsonElement(TalkDeniedMsg.serializer(), it.payload).reason }
        // The denial names the current holder by display name, here Boss.
        assertTrue(denied(a.id).contains("Boss"))
        // On the emergency channel, ann is refused for lack of the broadcast permission, whoever
        // holds the floor.
        assertEquals("緊急頻道需 broadcast 權限", denied(emergency))
    }
}
