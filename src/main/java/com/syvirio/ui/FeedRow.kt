/*
 * Merges text messages, attachment notices and voice clips into one timeline type. Each variant
 * exposes its payload's timestamp as atMs, so callers can sort the mixed rows together.
 */
package com.syvirio.ui

import com.syvirio.chat.ReceivedAttachment
import com.syvirio.signaling.ChatMessage
import com.syvirio.voice.VoiceRecorder

/**
 * 文字聊天室「混排」一列：依時戳把文字訊息、附件通知、每筆語音,穿插排進同一串。
 *  - Msg:         文字訊息(ChatMessage)。
 *  - Attach:      圖片/檔案送達通知。
 *  - Voice:       一筆語音剪輯。
 */
sealed interface FeedRow { val atMs: Long
    data class Msg(val m: ChatMessage) : FeedRow { override val atMs get() = m.sent_unix_ms }
    data class Attach(val a: ReceivedAttachment) : FeedRow { override val atMs get() = a.atMs }
    data class Voice(val c: VoiceRecorder.ClipMeta) : FeedRow { override val atMs get() = c.atMs }
}
