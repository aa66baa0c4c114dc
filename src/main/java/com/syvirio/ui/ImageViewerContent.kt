/*
 * Shows a received attachment's decoded bitmap, or an error text when the bitmap is null, above a
 * row with close and save buttons. Close only calls the caller's onDismiss. Save passes the
 * context and attachment to saveImageToDownloads and reports its boolean result in a short toast.
 * Saving works from the attachment, not the bitmap, so the save button stays available even when
 * the picture cannot be shown.
 */
package com.syvirio.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.syvirio.chat.ReceivedAttachment

// Body of the image viewer dialog: the picture (or an error text) with close and save buttons.
@Composable
internal fun ImageViewerContent(
    bitmap: Bitmap?,
    onDismiss: () -> Unit,
    context: Context,
    attachment: ReceivedAttachment,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (bitmap != null) {
            // Height is capped at 420 dp while width is left to the parent, and clipping rounds
            // the corners to 12 dp.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "照片",
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .clip(RoundedCornerShape(12.dp)),
            )
        } else {
            Text("照片無法顯示", color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onDismiss) {
                Text("關閉")
            }
            // Keyed on context and attachment, so recompositions reuse the same lambda, and a new
            // attachment rebuilds it so a save never uses a stale one.
            val onSave = remember(context, attachment) {
                {
                    // The save call runs synchronously inside the click handler, and its result
                    // picks the toast text.
                    val ok = saveImageToDownloads(context, attachment)
                    // When ok is true the toast says the photo went to Downloads; when it is false
                    // it reports a save failure.
                    Toast.makeText(
                        context,
                        if (ok) "照片已存到下載資料夾" else "儲存失敗",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            Button(onClick = onSave) {
                Text("儲存")
            }
        }
    }
}
