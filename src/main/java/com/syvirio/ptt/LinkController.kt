package com.syvirio.ptt

import android.content.Context
import android.net.nsd.NsdManager
import com.syvirio.signaling.ServerDiscovery
import com.syvirio.ui.cloudReachable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Resolves how this device talks to the network: cloud relay, LAN server,
 *  or raw mesh. Prefers cloud > LAN > mesh. */
class LinkController(
    private val ctx: Context,
    private val cloudUrl: String?,  // null = no cloud configured
) {
    enum class Mode { OFFLINE, CLOUD, LAN_SERVER, MESH }
    private val _mode = MutableStateFlow(Mode.OFFLINE)
    val mode: StateFlow<Mode> = _mode

    /** Probe in priority order, return the first one that answers. */
    suspend fun resolve(): Pair<Mode, String?> {
        // 1) cloud
        cloudUrl?.let { url ->
            if (probeCloud(url)) {
                _mode.value = Mode.CLOUD
                return Mode.CLOUD to url
            }
        }
        // 2) LAN server, discovered within ~1.5s
        discoverLanServer(timeoutMs = 1500)?.let { ip ->
            _mode.value = Mode.LAN_SERVER
            return Mode.LAN_SERVER to ip
        }
        // 3) fallback: mesh
        _mode.value = Mode.MESH
        return Mode.MESH to null
    }

    private suspend fun probeCloud(url: String): Boolean {
        return cloudReachable(url)
    }

    private val nsd by lazy {
        ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
    }
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    private suspend fun discoverLanServer(timeoutMs: Long): String? {
        return ServerDiscovery(ctx, timeoutMs).discover().firstOrNull()?.host
    }
}
