/*
 * Writes a received attachment's bytes into the shared Downloads collection through MediaStore,
 * and returns true only when the row is created, written and released, false when any step returns
 * null or throws.
 */
package com.syvirio.ui

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import com.syvirio.chat.ReceivedAttachment

/** 把收到的圖片存進「下載」資料夾（MediaStore Downloads）；失敗回 false。 */
fun saveImageToDownloads(context: Context, attachment: ReceivedAttachment): Boolean = runCatching {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        // A blank name falls back to one built from the id; for example, id "a1" gives
        // syvirio-a1.jpg.
        put(MediaStore.Downloads.DISPLAY_NAME, attachment.name.ifBlank { "syvirio-${attachment.id}.jpg" })
        put(MediaStore.Downloads.MIME_TYPE, attachment.mime.ifBlank { "image/jpeg" })
        put(MediaStore.Downloads.IS_PENDING, 1)
    }
    // runCatching is inline, so this return false leaves saveImageToDownloads itself, not just the
    // lambda.
    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
    (resolver.openOutputStream(uri) ?: return false).use { it.write(attachment.bytes) }
    // Clearing IS_PENDING after the write releases the row to other readers.
    resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
    true
}.getOrDefault(false)
