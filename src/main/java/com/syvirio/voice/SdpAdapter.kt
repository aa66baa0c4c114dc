package com.syvirio.voice

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** An [SdpObserver] that ignores every callback; override only the ones a caller needs. */
open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}
