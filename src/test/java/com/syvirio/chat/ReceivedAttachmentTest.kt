/*
 * Splits one image into chunks with ReceivedAttachment.chunks, then checks that the Assembler
 * rebuilds it from those chunks in any order, yields nothing while a chunk is missing, and that
 * the rebuilt image can be saved to Downloads and read back byte for byte.
 */
package com.syvirio.chat

import android.content.ContentUris
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.syvirio.ui.saveImageToDownloads
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceivedAttachmentTest {
    /**
     * Two chunk sizes plus 100 bytes, so the data spans three chunks and the last one is short;
     * the pattern repeats every 251 bytes, so a misplaced chunk changes the bytes.
     */
    private val image = ByteArray(ReceivedAttachment.CHUNK_BYTES * 2 + 100) { (it % 251).toByte() }
    private val chunks = ReceivedAttachment.chunks("a1", "ch-1", "p.jpg", "image/jpeg", image)

    @Test
    fun chunksInAnyOrderMakeOneAttachmentAndAMissingChunkNone() {
        val assembler = ReceivedAttachment.Assembler()
        // add returns null until every chunk of the attachment has arrived.
        assertNull(assembler.add(chunks[2]))
        assertNull(assembler.add(chunks[0]))
        val whole = assembler.add(chunks[1])!!
        assertArrayEquals(image, whole.bytes)
        assertTrue(whole.isImage)
        // Without chunk 1 the attachment never completes.
        assertNull(ReceivedAttachment.Assembler().let { a -> a.add(chunks[0]); a.add(chunks[2]) })
    }

    @Test
    fun savingWritesTheBytesToDownloads() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Only the last add returns the completed attachment.
        val whole = ReceivedAttachment.Assembler().let { a -> chunks.map { a.add(it) }.last()!! }
        assertTrue(saveImageToDownloads(ctx, whole))
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val id = ctx.contentResolver.query(downloads, arrayOf(MediaStore.Downloads._ID), null, null, null)!!
            .use { c -> c.moveToLast(); c.getLong(0) }
        val saved = ctx.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, id))!!.use { it.readBytes() }
        assertArrayEquals(image, saved)
    }
}
