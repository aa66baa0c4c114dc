/*
 * Lets the user abandon a barcode scan. If the capture layout has the cancel button, tapping it
 * ends the screen with RESULT_CANCELED.
 */
package com.syvirio.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import com.journeyapps.barcodescanner.CaptureActivity
import com.syvirio.R

/**
 * 可取消的掃碼畫面。[com.journeyapps.barcodescanner.CaptureActivity] 的佈局若有
 * `btnCancelScan`，按下即以 RESULT_CANCELED 結束。
 */
class CancellableCaptureActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lookup is nullable, so a layout without btnCancelScan just gets no cancel handler.
        findViewById<Button?>(R.id.btnCancelScan)?.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}
