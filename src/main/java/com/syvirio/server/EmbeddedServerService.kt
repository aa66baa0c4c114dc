/*
 * Runs a local server inside a foreground Android service, configured by the address, site,
 * hotspot and emergency extras of the start intent. onStartCommand goes foreground first, then
 * starts the server through Androidlib either with or without a database file, then optionally
 * brings up Hotspot. A start failure stops the service and returns START_NOT_STICKY, and success
 * returns START_STICKY. onDestroy stops the server and the hotspot together.
 */
package com.syvirio.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidlib.Androidlib
import androidx.core.app.NotificationCompat
import java.io.File

/**
 * 受管的本機 server。兩個 tier：
 *  • E tier：Androidlib.start，不用資料庫檔
 *  • C tier：Androidlib.startWithDB，資料寫進 dbPath 那個檔
 */
class EmbeddedServerService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With a null intent, such as a sticky restart, the defaults apply: ":8443", site "demo",
        // no hotspot, C tier.
        val addr = intent?.getStringExtra(EXTRA_ADDR) ?: ":8443"
        val site = intent?.getStringExtra(EXTRA_SITE) ?: "demo"
        val withHotspot = intent?.getBooleanExtra(EXTRA_HOTSPOT, false) ?: false
        // EXTRA_EMERGENCY=true → E tier (no database file); otherwise C tier.
        val emergency = intent?.getBooleanExtra(EXTRA_EMERGENCY, false) ?: false

        // Runs before the server start, so the notification is already up even when the start
        // throws and stopSelf ends the service.
        startInForeground()

        val dbPath = File(filesDir, "syvirio.db").absolutePath
        // mkdirs creates the clips folder on first run; both paths sit under the app's private
        // filesDir.
        val clipsDir = File(filesDir, "clips").apply { mkdirs() }.absolutePath
        try {
            if (emergency) {
                Androidlib.start(
                    addr,
                    site,
                    clipsDir,
                    CLIPS_QUOTA_MB.toLong(),
                )
                Log.i(TAG, "embedded server started (E tier) on $addr (site=$site)")
            } else {
                Androidlib.startWithDB(
                    addr,
                    site,
                    dbPath,
                    clipsDir,
                    CLIPS_QUOTA_MB.toLong(),
                )
                Log.i(TAG, "embedded server started (C tier) on $addr (site=$site$dbPath)")
            }
            // Reached only after the server started; Hotspot.start returns at once if a
            // reservation is already held.
            if (withHotspot) Hotspot.start(this)
        } catch (e: Exception) {
            Log.e(TAG, "embedded server failed to start", e)
            // stopSelf leads to onDestroy, which also calls Androidlib.stop and Hotspot.stop.
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        try {
            // Any throwable is swallowed so Hotspot.stop and super.onDestroy still run.
            Androidlib.stop()
        } catch (_: Throwable) {
            // failures while stopping are ignored
        }
        Hotspot.stop()
        Log.i(TAG, "embedded server stopped")
        super.onDestroy()
    }

    private fun startInForeground() {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "SyviRio 伺服器",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("本機正在當伺服器")
            .setContentText("其他裝置可連到這支手機")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .build()
        // From Android 14, startForeground takes a service type, and data sync must match the
        // manifest declaration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    companion object {
        const val EXTRA_ADDR = "addr"
        const val EXTRA_SITE = "site"

        const val EXTRA_HOTSPOT = "hotspot"

        const val EXTRA_EMERGENCY = "emergency"
        private const val NOTIF_ID = 1002
        private const val CHANNEL_ID = "syvirio-server"
        private const val TAG = "EmbeddedServer"

        /** Clip storage quota (MB) passed to the server. */
        private const val CLIPS_QUOTA_MB = 300
    }
}
