package com.syvirio.auth

import com.syvirio.ui.NetworkContract
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** The server's clip store: each channel keeps the posted voice clips within the server's quota. */
object ClipsApi {
    private val wavType = "audio/wav".toMediaType()

    /** Posts a WAV clip of [user] to [channelId]'s clips; the route takes no session token. */
    suspend fun upload(baseUrl: String, channelId: String, user: String, wav: ByteArray): Result<Unit> =
        Http.call("POST", "$baseUrl${NetworkContract.CLIPS}/$channelId?user=${URLEncoder.encode(user, "UTF-8")}",
            raw = wav.toRequestBody(wavType)).map { }
}
