package com.syvirio.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.syvirio.stubs.PhoneServer
import com.syvirio.ui.MainActivity
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric is the phone. This does the host's part and no more: a SyviRio server on
 * this machine's LAN (the stand-in, advertised over mDNS, with one account), the device's ANDROID_ID,
 * then the app's launcher activity; what its window shows is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val lan = PhoneServer(":8444", "field", null, Files.createTempDirectory("clips").toFile(), 300).start()
        lan.addUser("demo", "demo12345", "Demo")
        lan.addOrgChannel("一般")
        try {
            val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
            Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val decor = activity.window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(shot))
            File("target").mkdirs()
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SyviRio is up: LAN server on port ${lan.port} (site field, account demo/demo12345); screenshot: target/start.png")
        } finally {
            lan.stop()
        }
    }
}
