// Part of the WebRTC stand-in (see README, "stubs/"): on the test class path only.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { RECV_ONLY }

    public static final class RtpTransceiverInit {
        public RtpTransceiverInit(RtpTransceiverDirection direction) {}
    }

    private final RtpReceiver receiver;

    RtpTransceiver(MediaStreamTrack track) { receiver = new RtpReceiver(track); }
    public RtpReceiver getReceiver() { return receiver; }
}
