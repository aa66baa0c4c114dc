package com.syvirio.ui

import com.syvirio.auth.AuthService
import com.syvirio.signaling.lanTrustingClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** The cloud server that quick connect in AUTO mode tries first. */
internal const val CLOUD_SIGNAL_URL = "wss://cloud.example/signal"

/** A short probe: does the server of [signalUrl] answer its setup status within 2 s? */
suspend fun cloudReachable(signalUrl: String = CLOUD_SIGNAL_URL): Boolean = withContext(Dispatchers.IO) {
    val client = lanTrustingClient().newBuilder().callTimeout(2, TimeUnit.SECONDS).build()
    val req = Request.Builder().url(AuthService.httpBaseFromSignal(signalUrl) + NetworkContract.Setup.STATUS).build()
    runCatching { client.newCall(req).execute().use { it.isSuccessful } }.getOrDefault(false)
}
