/*
 * Scans active non-loopback interfaces and returns the first site-local IPv4 address as text. Any
 * exception during enumeration gives null.
 */
package com.syvirio.ui

import java.net.Inet4Address
import java.net.NetworkInterface

/** 本機在區網內的 IPv4（站區網位址）。網路未起/僅回環或出錯時為 null。 */
fun deviceLanIp(): String? = try {
    NetworkInterface.getNetworkInterfaces().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.asSequence() }
        .filterIsInstance<Inet4Address>()
        .firstOrNull { it.isSiteLocalAddress }
        ?.hostAddress
} catch (_: Throwable) { null }
