// Part of the WebRTC stand-in (see README, "stubs/"): on the test class path only.
package org.webrtc;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        private AudioDeviceModule adm;

        public Builder setAudioDeviceModule(AudioDeviceModule adm) { this.adm = adm; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(adm); }
    }

    private final AudioDeviceModule adm;
    private final List<AudioTrack> localTracks = new CopyOnWriteArrayList<>();

    private PeerConnectionFactory(AudioDeviceModule adm) { this.adm = adm; }
    /**
     * The options are ignored, whereas WebRTC's initialize loads the native library.
     */
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }

    /**
     * The configuration is ignored, unlike WebRTC, which applies its ICE servers and SDP
     * semantics.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    /** Starts enabled, as WebRTC's tracks do. */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        AudioTrack track = new AudioTrack(this);
        localTracks.add(track);
        localTracksChanged();
        return track;
    }

    /** The microphone is read while any local track is enabled. */
    synchronized void localTracksChanged() {
        boolean any = false;
        for (AudioTrack t : localTracks) any |= t.enabled;
        if (adm != null) adm.setMicrophoneMute(!any);
    }
}
