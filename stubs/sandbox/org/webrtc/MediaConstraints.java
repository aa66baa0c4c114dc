// Part of the WebRTC stand-in (see README, "stubs/"): on the test class path only.
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {}
}
