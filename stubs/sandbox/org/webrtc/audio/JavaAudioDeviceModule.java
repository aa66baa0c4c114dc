// Part of the WebRTC stand-in (see README, "stubs/"): on the test class path only.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

/**
 * While the microphone is unmuted (a local track is enabled), a capture thread reads 10 ms frames of
 * 16-bit mono PCM from an AudioRecord (under Robolectric, ShadowAudioRecord's source) and hands them
 * to the SamplesReadyCallback.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final int RATE = 48_000;
    private static final int FRAME = RATE / 100 * 2;

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final byte[] data;

        AudioSamples(byte[] data) { this.data = data; }
        public int getChannelCount() { return 1; }
        public int getSampleRate() { return RATE; }
        public byte[] getData() { return data; }
    }

    public static class Builder {
        private SamplesReadyCallback callback;

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) { this.callback = callback; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(callback); }
    }

    public static Builder builder(Context context) { return new Builder(); }

    private final SamplesReadyCallback callback;
    private boolean muted = true;
    private Thread capture;

    private JavaAudioDeviceModule(SamplesReadyCallback callback) { this.callback = callback; }

    @Override
    public synchronized void setMicrophoneMute(boolean mute) {
        muted = mute;
        if (mute || capture != null) return;
        capture = new Thread(this::capture, "AudioRecordJavaThread");
        capture.setDaemon(true);
        capture.start();
    }

    private synchronized boolean reading() {
        if (muted) capture = null;
        return !muted;
    }

    private void capture() {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, FRAME * 4);
        record.startRecording();
        byte[] frame = new byte[FRAME];
        while (reading()) {
            int n = record.read(frame, 0, FRAME);
            if (n > 0 && callback != null) callback.onWebRtcAudioRecordSamplesReady(new AudioSamples(Arrays.copyOf(frame, n)));
            LockSupport.parkNanos(10_000_000L); // a device's read waits for the frame; Robolectric's returns at once
        }
        record.stop();
        record.release();
    }
}
