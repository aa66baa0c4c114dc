/*
 * Checks that wifiQrPayload backslash-escapes semicolons, commas, colons, quotes and backslashes
 * in both fields.
 */
package com.syvirio.server

import org.junit.Assert.assertEquals
import org.junit.Test

class WifiQrPayloadTest {
    @Test
    fun escapesSpecialCharactersInWifiQrFields() {
        assertEquals(
            "WIFI:T:WPA;S:a\\;b\\,c\\:d;P:p\\\"q\\\\r;;",
            wifiQrPayload("a;b,c:d", "p\"q\\r"),
        )
    }
}
