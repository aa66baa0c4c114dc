package com.syvirio

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.syvirio.server.EmbeddedServerService
import com.syvirio.signaling.Envelope
import com.syvirio.signaling.SignalingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController

const val LOOPBACK = "https://127.0.0.1:8443"
const val SIGNAL = "wss://127.0.0.1:8443/signal"

fun <T> await(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(20_000) { block() } }

/** Polls [condition] every 10 ms until it holds, for 20 s at most. */
fun until(condition: () -> Boolean) = await { while (!condition()) delay(10) }

/** EmbeddedServerService started as loginScreenConnect starts it (C tier unless [emergency]). */
fun startPhoneServer(emergency: Boolean = false, hotspot: Boolean = false): ServiceController<EmbeddedServerService> =
    Robolectric.buildService(
        EmbeddedServerService::class.java,
        Intent(ApplicationProvider.getApplicationContext(), EmbeddedServerService::class.java)
            .putExtra("addr", ":8443").putExtra("site", "demo")
            .putExtra("emergency", emergency).putExtra("hotspot", hotspot),
    ).create().startCommand(0, 1)

/** Runs [action] and answers the first envelope of [type] that arrives after it. */
suspend fun SignalingClient.expect(type: String, action: () -> Unit): Envelope = coroutineScope {
    val next = async(start = CoroutineStart.UNDISPATCHED) { incoming.first { it.type == type } }
    action()
    next.await()
}
