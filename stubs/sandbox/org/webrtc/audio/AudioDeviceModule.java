// Part of the WebRTC stand-in (see README, "stubs/"): on the test class path only.
package org.webrtc.audio;

public interface AudioDeviceModule {
    /** Here a muted microphone is not read at all. */
    void setMicrophoneMute(boolean mute);
}
