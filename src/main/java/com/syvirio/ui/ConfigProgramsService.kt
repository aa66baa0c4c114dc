package com.syvirio.ui

import com.syvirio.signaling.lanTrustingClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** First-run programs of a fresh server. */
object ConfigProgramsService {
    /**
     * Creates the server's first admin. Answers the server's reply ("ok", and the admin's
     * directory_token and directory_scope, or the error code under [NetworkContract.Bootstrap.KEY_ERR]),
     * or null when no parseable reply came.
     */
    suspend fun adminBootstrapAdmin(
        baseUrl: String,
        username: String,
        password: String,
        callsign: String,
        orgName: String,
        seedEmergencyChannel: Boolean,
    ): JSONObject? = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put(NetworkContract.Bootstrap.KEY_USERNAME, username.trim())
            .put(NetworkContract.Bootstrap.KEY_PASSWORD, password)
            .put(NetworkContract.Bootstrap.KEY_CALLSIGN, callsign.trim())
            .put(NetworkContract.Bootstrap.KEY_ORG_NAME, orgName.trim())
            .put(NetworkContract.Bootstrap.KEY_SEED_EMERGENCY, seedEmergencyChannel)
        val req = Request.Builder().url(baseUrl + NetworkContract.Bootstrap.PATH)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        runCatching { lanTrustingClient().newCall(req).execute().use { JSONObject(it.body?.string().orEmpty()) } }.getOrNull()
    }
}

/** User-facing text for a bootstrap error code; a null code means the server gave no reply. */
fun friendlyBootstrapError(code: String?): String = when (code) {
    null -> "連不到本機伺服器，請確認伺服器已啟動後再試。"
    NetworkContract.Bootstrap.ERR_WEAK_PASSWORD -> "密碼太短：至少需要 ${NetworkContract.Bootstrap.MIN_PASSWORD} 個字元。"
    NetworkContract.Bootstrap.ERR_MISSING_FIELDS -> "請填寫管理員帳號與密碼。"
    NetworkContract.Bootstrap.ERR_ALREADY_SET_UP -> "這台伺服器已經有管理員，請直接登入。"
    else -> "建立管理員失敗" + if (code.isBlank()) "。" else "（$code）。"
}
