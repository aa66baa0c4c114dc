package com.syvirio.chat

import com.syvirio.signaling.AttachmentMsg
import java.util.Base64

/** 一個收齊的附件（圖片/檔案）：所有 Attachment 分段依序接回。 */
class ReceivedAttachment(
    val id: String,
    val channelId: String,
    val senderId: String,
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    /** When the last chunk arrived. */
    val atMs: Long,
) {
    val isImage: Boolean get() = mime.startsWith("image/")

    /** Collects Attachment chunks per attachment id; a chunk may arrive in any order. */
    class Assembler {
        private val parts = mutableMapOf<String, MutableMap<Int, AttachmentMsg>>()

        /** The whole attachment once its last missing chunk arrives, else null. */
        @Synchronized
        fun add(chunk: AttachmentMsg): ReceivedAttachment? {
            val got = parts.getOrPut(chunk.id) { mutableMapOf() }
            got[chunk.chunk_index] = chunk
            if (chunk.chunk_count <= 0 || (0 until chunk.chunk_count).any { it !in got }) return null
            parts.remove(chunk.id)
            val bytes = (0 until chunk.chunk_count).map { Base64.getDecoder().decode(got.getValue(it).data) }
                .fold(ByteArray(0)) { acc, b -> acc + b }
            if (chunk.total_bytes > 0 && bytes.size.toLong() != chunk.total_bytes) return null
            return ReceivedAttachment(chunk.id, chunk.channel_id, chunk.sender_id, chunk.name, chunk.mime, bytes, System.currentTimeMillis())
        }
    }

    companion object {
        /** Raw bytes per chunk, well below a signaling frame's size once base64-encoded. */
        const val CHUNK_BYTES = 48 * 1024

        /** Splits [bytes] into the Attachment chunks that carry it. */
        fun chunks(id: String, channelId: String, name: String, mime: String, bytes: ByteArray): List<AttachmentMsg> {
            val count = maxOf(1, (bytes.size + CHUNK_BYTES - 1) / CHUNK_BYTES)
            return (0 until count).map { i ->
                val part = bytes.copyOfRange(i * CHUNK_BYTES, minOf(bytes.size, (i + 1) * CHUNK_BYTES))
                AttachmentMsg(id, channelId, "", name, mime, bytes.size.toLong(), i, count, Base64.getEncoder().encodeToString(part))
            }
        }
    }
}
