/*
 * Keeps the last login's server address, user id, site id and role, plus a phone admin username,
 * in one private SharedPreferences file. save and savePhoneAdminUsername write separate keys, so
 * neither overwrites the other's values. load reads everything back and fills in defaults.
 */
package com.syvirio.ui

import android.content.Context
import com.syvirio.signaling.Credentials
import com.syvirio.signaling.Role

/** 記住上次登入帳號：只存連線位址 / userId / siteId / role，**不存密碼**。下次進來自動帶入。 */
object LoginPrefs {
    private const val FILE = "syvirio_login"

    private const val DEFAULT_URL = "wss://chat.example/signal"

    /** 上次登入帳號＋上次輸入的手機管理員帳號 */
    data class Saved(val url: String, val userId: String, val siteId: String, val role: Role, val phoneAdminUsername: String)

    /**
     * Missing keys fall back to the default URL, a blank user id, site "default" and the doctor
     * role's wire value. The role is rebuilt from its stored integer through Role.from.
     */
    fun load(context: Context): Saved {
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return Saved(
            url = p.getString("url", DEFAULT_URL) ?: DEFAULT_URL,
            userId = p.getString("user_id", "") ?: "",
            siteId = p.getString("site_id", "default") ?: "default",
            role = Role.from(p.getInt("role", Role.DOCTOR.wire)),
            phoneAdminUsername = p.getString("phone_admin_username", "") ?: "",
        )
    }

    fun save(context: Context, creds: Credentials) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString("url", creds.serverUrl)
            .putString("user_id", creds.userId)
            .putString("site_id", creds.siteId)
            .putInt("role", creds.role.wire)
            .apply()
    }

    /**
     * Uses the same file as save, so this name is kept alongside the login fields and load returns
     * it with them.
     */
    fun savePhoneAdminUsername(context: Context, username: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString("phone_admin_username", username)
            .apply()
    }
}
