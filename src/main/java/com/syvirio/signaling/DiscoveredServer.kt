/*
 * Found server endpoint; signalUrl joins host and port into a wss URL ending in /signal.
 */
package com.syvirio.signaling

data class DiscoveredServer(
    val name: String,
    val host: String,
    val port: Int,
    val site: String
) {
    val signalUrl: String
        get() = "wss://$host:$port/signal"
}
