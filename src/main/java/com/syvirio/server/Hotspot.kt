package com.syvirio.server

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

/**
 * Wraps Android's `LocalOnlyHotspot` API so this phone can broadcast its
 * own Wi-Fi network for other devices to join.
 *
 * The reservation is held until [stop] is called.
 */
object Hotspot {
    private const val TAG = "Hotspot"

    /** Always true. */
    val supported: Boolean
        get() = true

    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    /**
     * Activates the LocalOnlyHotspot and publishes its SSID + passphrase
     * to [HotspotState].
     *
     * No-op if already started.
     */
    fun start(context: Context) {
        if (!supported) return
        if (reservation != null) return
        val wifi = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            wifi.startLocalOnlyHotspot(
                object : WifiManager.LocalOnlyHotspotCallback() {
                    override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                        reservation = res
                        val info = readInfo(res)
                        Log.i(TAG, "hotspot up: ${info?.ssid}")
                        HotspotState.error = null
                        HotspotState.info = info
                    }

                    override fun onFailed(reason: Int) {
                        Log.e(TAG, "hotspot failed: $reason")
                        HotspotState.error = "$reason）— 請確認定位已開啟"
                    }

                    override fun onStopped() {
                        Log.i(TAG, "hotspot stopped")
                        reservation = null
                        HotspotState.info = null
                    }
                },
                null,
            )
        } catch (e: Exception) {
            Log.e(TAG, "startLocalOnlyHotspot threw", e)
            HotspotState.error = "熱點啟動失敗：" + e.message
        }
    }

    fun stop() {
        try {
            reservation?.close()
        } catch (_: Throwable) {}
        reservation = null
        HotspotState.info = null
    }

    /**
     * Reads the SSID + passphrase from the reservation, with different
     * APIs across versions.
     */
    @SuppressLint("MissingPermission")
    private fun readInfo(
        res: WifiManager.LocalOnlyHotspotReservation,
    ): HotspotInfo? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val cfg = res.softApConfiguration
            val ssid = cfg.ssid ?: return null
            return HotspotInfo(
                ssid = ssid,
                passphrase = cfg.passphrase ?: "",
            )
        } else {
            val cfg = res.wifiConfiguration ?: return null
            return HotspotInfo(
                ssid = (cfg.SSID ?: "").trim('"'),
                passphrase = (cfg.preSharedKey ?: "").trim('"'),
            )
        }
    }
}

/** Builds a Wi-Fi QR payload from the SSID and passphrase.
 *  Special chars in SSID/password are escaped — `\` `;` `,` `:` `"`. */
fun wifiQrPayload(ssid: String, passphrase: String): String =
    "WIFI:T:WPA;S:${wifiQrPayloadEsc(ssid)};P:${wifiQrPayloadEsc(passphrase)};;"

private fun wifiQrPayloadEsc(s: String): String =
    s.replace("\\", "\\\\")
        .replace(";", "\\;")
        .replace(",", "\\,")
        .replace(":", "\\:")
        .replace("\"", "\\\"")
