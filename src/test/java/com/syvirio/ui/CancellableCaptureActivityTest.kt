/*
 * Checks that the scanner activity shows a layout holding a DecoratedBarcodeView and that its
 * cancel button finishes the activity with RESULT_CANCELED.
 */
package com.syvirio.ui

import android.app.Activity
import android.widget.Button
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.syvirio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CancellableCaptureActivityTest {
    @Test
    fun showsCaptureLayoutAndCancelFinishesCanceled() {
        // setup() runs the activity through create, start and resume, so the layout is inflated
        // before the views are looked up.
        val activity = Robolectric.buildActivity(CancellableCaptureActivity::class.java).setup().get()
        assertTrue(activity.findViewById<android.view.View>(R.id.zxing_barcode_scanner) is DecoratedBarcodeView)
        activity.findViewById<Button>(R.id.btnCancelScan)!!.performClick()
        assertTrue(activity.isFinishing)
        // Pressing cancel must set RESULT_CANCELED before the activity finishes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
