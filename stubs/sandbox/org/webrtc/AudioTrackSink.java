// Part of the WebRTC stand-in (see README, "stubs/"): WebRTC's native library cannot load under
// Robolectric, so the org.webrtc members the app calls are plain Java here, on the test class path only.
package org.webrtc;

import java.nio.ByteBuffer;

public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                int numberOfFrames, long absoluteCaptureTimestampMs);
}
