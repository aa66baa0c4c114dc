/*
 * Browses mDNS for a fixed window while the listener adds found services and removes lost ones,
 * then always stops discovery, even if the wait is cancelled. Only after that does it resolve each
 * distinct service name in turn. Servers without an IPv4 host, or whose resolve fails or times
 * out, are dropped.
 */
package com.syvirio.signaling

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.util.Collections
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

private const val SERVICE_TYPE = "_syvirio._tcp."

private const val TAG = "ServerDiscovery"

/**
 * Finds SyviRio servers on the LAN: browses [SERVICE_TYPE] over mDNS for [timeoutMs], then
 * resolves each service found, keeping IPv4 hosts; the site comes from the "site" attribute.
 */
class ServerDiscovery(context: Context, private val timeoutMs: Long = 3_000L) {
    private val nsd = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager

    suspend fun discover(): List<DiscoveredServer> {
        // Synchronized because listener callbacks run on NsdManager threads while this coroutine
        // later copies the list.
        val found = Collections.synchronizedList(mutableListOf<NsdServiceInfo>())
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(service: NsdServiceInfo) { found += service }
            // Removes every entry with the lost name, duplicates included.
            override fun onServiceLost(service: NsdServiceInfo) { found.removeAll { it.serviceName == service.serviceName } }
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { Log.w(TAG, "discovery failed: $errorCode") }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        try {
            delay(timeoutMs)
        } finally {
            // Exceptions from stopping are swallowed so they cannot replace a cancellation coming
            // from delay.
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
        // Resolved one at a time: older NsdManagers refuse a second resolve while one is running.
        return found.toList().distinctBy { it.serviceName }.mapNotNull { resolve(it) }
    }

    private suspend fun resolve(service: NsdServiceInfo): DiscoveredServer? {
        // Each resolve has its own timeout, so with 3000 ms and two services discover can take up
        // to 9 s.
        val s = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<NsdServiceInfo?> { cont ->
                @Suppress("DEPRECATION")
                nsd.resolveService(service, object : NsdManager.ResolveListener {
                    // The isActive check avoids resuming a continuation already cancelled by the
                    // timeout.
                    override fun onServiceResolved(info: NsdServiceInfo) { if (cont.isActive) cont.resume(info) }
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) { if (cont.isActive) cont.resume(null) }
                })
            }
        } ?: return null
        @Suppress("DEPRECATION")
        val host = s.host
        // A null host also fails this check, so such services are dropped.
        if (!Inet4AddressFilter(host)) return null
        val site = s.attributes["site"]?.let { String(it, Charsets.UTF_8) } ?: ""
        // A null hostAddress drops the server rather than returning an empty host.
        return DiscoveredServer(s.serviceName, host.hostAddress ?: return null, s.port, site)
    }
}
