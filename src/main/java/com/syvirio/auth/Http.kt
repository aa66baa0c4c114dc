/*
 * Carries the JSON requests of AuthService, MeApi, SetupApi and ClipsApi. call switches to the IO
 * dispatcher and picks a body, adding a bearer header when a token is given. It executes the
 * request on one shared client and answers the reply object inside a Result. Callers decode that
 * object with the json instance declared here.
 */
package com.syvirio.auth

import com.syvirio.signaling.lanTrustingClient
import com.syvirio.ui.NetworkContract
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** JSON over HTTPS to a SyviRio server; a LAN server's self-signed certificate is trusted. */
internal object Http {
    private val client by lazy { lanTrustingClient() }
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * coerceInputValues turns a null into the field's default: a reply with "mode": null decodes
     * as a MyChannel with mode ptt. ignoreUnknownKeys lets replies carry fields the data classes
     * lack.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; coerceInputValues = true }

    /** A non-2xx reply fails with the server's [NetworkContract.KEY_ERROR] text. */
    suspend fun call(
        method: String,
        url: String,
        token: String? = null,
        body: JsonObject? = null,
        raw: RequestBody? = null,
    ): Result<JsonObject> = withContext(Dispatchers.IO) {
        runCatching {
            // A raw body wins over a JSON body. With neither, GET and DELETE send no body and
            // other methods send {}, since OkHttp rejects POST or PUT without one.
            val payload = raw ?: body?.toString()?.toRequestBody(jsonType)
                ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(jsonType)
            val req = Request.Builder().url(url).method(method, payload)
            if (!token.isNullOrBlank()) req.header(NetworkContract.HEADER_AUTH, NetworkContract.BEARER + token)
            // The body is parsed before the status check, so a failing reply can still supply its
            // error text. An empty or non-object body becomes an empty object.
            client.newCall(req.build()).execute().use { r ->
                val obj = runCatching { json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject }
                    .getOrElse { JsonObject(emptyMap()) }
                if (!r.isSuccessful) {
                    // A 401 whose body has the error key fails with that text; a 500 with an empty
                    // body fails with "HTTP 500". Both become a failed Result through runCatching.
                    throw IOException(obj[NetworkContract.KEY_ERROR]?.jsonPrimitive?.contentOrNull ?: "HTTP ${r.code}")
                }
                obj
            }
        }
    }
}
