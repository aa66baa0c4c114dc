// Part of the WebRTC stand-in (see README, "stubs/"): on the test class path only.
package org.webrtc;

import static org.webrtc.PeerConnection.SignalingState.*;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One audio m-section in plain SDP, no media; callbacks run on a thread of its own, as WebRTC's do. */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }
    public enum PeerConnectionState { CONNECTING, CONNECTED, FAILED }
    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        /**
         * Both builders ignore the URIs, and the Builder below drops the username and password, so
         * every IceServer is empty, unlike WebRTC, which keeps them.
         */
        public static Builder builder(String uri) { return new Builder(); }
        public static Builder builder(List<String> uris) { return new Builder(); }

        public static class Builder {
            public Builder setUsername(String username) { return this; }
            public Builder setPassword(String password) { return this; }
            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceCandidate(IceCandidate candidate);
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });

    private final Observer observer;
    private volatile SignalingState state = STABLE;
    private volatile boolean disposed;
    private volatile String local, remote;
    private boolean sends, connected;

    PeerConnection(Observer observer) { this.observer = observer; }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        sends = true;
        return new RtpSender();
    }

    /** The app adds only RECV_ONLY transceivers; this side always receives. */
    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        // The type and init are ignored and the receiver's track is null, whereas a receiver in
        // WebRTC always has a track.
        return new RtpTransceiver(null);
    }

    public void createOffer(SdpObserver o, MediaConstraints constraints) {
        run(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(sends, true))));
    }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        run(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
            sdp(sends && has(remote, "sendrecv", "recvonly"), has(remote, "sendrecv", "sendonly")))));
    }

    public void setLocalDescription(SdpObserver o, SessionDescription desc) { set(o, desc, true); }
    public void setRemoteDescription(SdpObserver o, SessionDescription desc) { set(o, desc, false); }
    /**
     * Any candidate is accepted once a remote description is set, without being parsed, unlike
     * WebRTC.
     */
    public boolean addIceCandidate(IceCandidate candidate) { return remote != null; }
    public SignalingState signalingState() { return state; }
    public void dispose() { disposed = true; }

    /**
     * An offer needs STABLE, an answer the other side's offer. A local description reports a host
     * candidate; the first remote one that sends gives a remote track. Both set: CONNECTED.
     */
    private void set(SdpObserver o, SessionDescription desc, boolean isLocal) {
        run(() -> {
            boolean offer = desc.type == SessionDescription.Type.OFFER, first = remote == null;
            if (state != (offer ? STABLE : isLocal ? HAVE_REMOTE_OFFER : HAVE_LOCAL_OFFER)) {
                o.onSetFailure("Called in wrong state: " + state);
                return;
            }
            if (isLocal) local = desc.description; else remote = desc.description;
            state = !offer ? STABLE : isLocal ? HAVE_LOCAL_OFFER : HAVE_REMOTE_OFFER;
            observer.onSignalingChange(state);
            o.onSetSuccess();
            // This reports one fixed loopback host candidate instead of gathering real ones.
            if (isLocal) observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            else if (first && has(remote, "sendrecv", "sendonly")) observer.onTrack(new RtpTransceiver(AudioTrack.remote()));
            if (local != null && remote != null && !connected) {
                connected = true;
                observer.onConnectionChange(PeerConnectionState.CONNECTED);
            }
        });
    }

    private void run(Runnable task) {
        callbacks.execute(() -> { if (!disposed) task.run(); });
    }

    private static boolean has(String sdp, String direction, String other) {
        return sdp.contains("a=" + direction) || sdp.contains("a=" + other);
    }

    private static String sdp(boolean send, boolean receive) {
        return "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "c=IN IP4 0.0.0.0\r\na=mid:0\r\na=" + (send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive"))
            + "\r\na=rtpmap:111 opus/48000/2\r\n";
    }
}
