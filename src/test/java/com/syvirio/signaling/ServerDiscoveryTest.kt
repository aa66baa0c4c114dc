/*
 * Checks LAN discovery of a phone server: with none running, discovery returns an empty list.
 * After one starts, discovery finds exactly one server, with its site and a signal URL on the
 * device's LAN address. LinkController picks mesh mode when no server is advertised and LAN-server
 * mode with that host while a stub PhoneServer runs.
 */
package com.syvirio.signaling

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syvirio.await
import com.syvirio.ptt.LinkController
import com.syvirio.startPhoneServer
import com.syvirio.stubs.PhoneServer
import com.syvirio.ui.deviceLanIp
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerDiscoveryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val host = deviceLanIp() ?: "127.0.0.1"

    @Test
    fun findsTheRunningPhoneServerWithSiteAndSignalUrl() {
        // Checked before the service starts, so an empty result means nothing answered.
        assertEquals(emptyList<DiscoveredServer>(), await { ServerDiscovery(ctx, 300).discover() })
        startPhoneServer()
        val found = await { ServerDiscovery(ctx, 300).discover() }.single()
        assertEquals("demo", found.site)
        assertEquals("wss://$host:8443/signal", found.signalUrl)
    }

    @Test
    fun linkResolvesToAnAdvertisedLanServerElseMesh() {
        val link = LinkController(ctx, null)
        // With no server to find, the link resolves to mesh with no host.
        assertEquals(LinkController.Mode.MESH to null, await { link.resolve() })
        // Port ":0" lets the stub server take any free port; it advertises the site "field".
        val lan = PhoneServer(":0", "field", null, Files.createTempDirectory("clips").toFile(), 10).start()
        try {
            assertEquals(LinkController.Mode.LAN_SERVER to host, await { link.resolve() })
            // resolve also publishes the chosen mode on the mode flow.
            assertEquals(LinkController.Mode.LAN_SERVER, link.mode.value)
        } finally {
            lan.stop()
        }
    }
}
