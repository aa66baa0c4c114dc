/*
 * Checks that starting the phone server with the hotspot extra publishes an SSID and passphrase in
 * HotspotState, that these produce the expected Wi-Fi QR text, and that destroying the service
 * clears the published info.
 */
package com.syvirio.server

import com.syvirio.startPhoneServer
import com.syvirio.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotspotTest {
    @Test
    fun serviceWithHotspotExtraPublishesSsidAndPassphrase() {
        val service = startPhoneServer(hotspot = true)
        // The info is published asynchronously, so waitFor idles the main looper until it appears.
        waitFor { HotspotState.info != null }
        val info = HotspotState.info!!
        assertTrue(info.ssid.startsWith("AndroidShare_") && info.passphrase.length >= 8)
        assertEquals("WIFI:T:WPA;S:${info.ssid};P:${info.passphrase};;", wifiQrPayload(info.ssid, info.passphrase))
        service.destroy() // the reservation is the app's Hotspot object's, which outlives the test
        // Destroying the service clears the published info.
        assertEquals(null, HotspotState.info)
    }
}
