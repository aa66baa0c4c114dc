package com.syvirio.server

/**
 * SSID + passphrase of the local-only hotspot reservation, e.g. for
 * rendering a Wi-Fi QR code.
 */
data class HotspotInfo(
    val ssid: String,
    val passphrase: String,
)
