package com.syvirio.ui

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Roger tone：本頻發言開始（prefix）、結束（suffix）、SOS（alarm），監聽頻以 ident(0..7) 區分。
 * 以 ToneGenerator 在通話音量（STREAM_VOICE_CALL）上播放短音；init() 建立、release() 釋放。
 */
class RogerTones {
    @Volatile private var gen: ToneGenerator? = null

    /** 建立 ToneGenerator；裝置無法提供時不出聲，其餘照常。 */
    fun init() {
        if (gen == null) gen = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80) }.getOrNull()
    }

    /** 本頻有人開始發言。 */
    fun prefix() = play(ToneGenerator.TONE_PROP_BEEP, 120)

    /** 本頻發言結束（roger beep）。 */
    fun suffix() = play(ToneGenerator.TONE_PROP_ACK, 200)

    /** 本頻 SOS 強插。 */
    fun alarm() = play(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 1_000)

    /** 監聽頻識別音：index 0..7 各用一個不同的 DTMF 音。 */
    fun ident(index: Int) = play(IDENTS[Math.floorMod(index, IDENTS.size)], 100)

    /** 釋放 ToneGenerator；之後的呼叫不出聲。 */
    fun release() {
        gen?.release()
        gen = null
    }

    // A tone replaces the one still playing, as a radio's beeps do.
    private fun play(tone: Int, ms: Int) { gen?.startTone(tone, ms) }

    private companion object {
        val IDENTS = intArrayOf(
            ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
        )
    }
}
