// Part of the WebRTC stand-in (see README, "stubs/"): on the test class path only.
package org.webrtc;

/** A local track (the factory's, read from the microphone) or a remote one, which carries no audio. */
public class AudioTrack extends MediaStreamTrack {
    private static volatile AudioTrack lastRemote;
    private final PeerConnectionFactory factory; // null for a remote track
    volatile boolean enabled = true;
    private volatile double volume = 1.0;

    AudioTrack(PeerConnectionFactory factory) { this.factory = factory; }
    static AudioTrack remote() { return lastRemote = new AudioTrack(null); }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        if (factory != null) factory.localTracksChanged();
        return true;
    }

    public void setVolume(double volume) { this.volume = volume; }
    public void addSink(AudioTrackSink sink) {}

    /** Stand-in only, for tests: the last volume set. */
    public double volume() { return volume; }

    /** Stand-in only, for tests: the remote track the newest onTrack handed out. */
    public static AudioTrack lastRemote() { return lastRemote; }
}
