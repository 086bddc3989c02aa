/*
 * Captures microphone PCM on its own thread until stopRequested is set. run wraps record, which
 * checks the settings, builds and starts an AudioRecord and the chosen encode path, then hands
 * over to capture's read loop. The owner must set the package fields before starting the thread,
 * since record reads them once at the top. run reports a non-zero code as an error, then reports
 * the stop with that same code. frames rises once per buffer handed on, and other threads poll it
 * to see that audio has begun.
 */
package com.netease.LSMediaRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.Arrays;

/**
 * The microphone capture: records PCM from AudioRecord with the settings its owner sets, hands each
 * buffer to the native layer (streaming with the external encoder: AAC from lsAudioMediaCodec) and
 * reports its start, stop and error codes through the listener: -2 sample rate, -3 parameters the
 * hardware refuses, -4 no AudioRecord, -1 audio init, -5 start failed, -7 no recording (permission),
 * -8 capture or processing.
 */
final class AudioRecorder extends Thread {
    /**
     * Kept in ascending order, as Arrays.binarySearch in record requires; an unlisted rate such as
     * 44000 gives a negative index and so -2.
     */
    private static final int[] SAMPLE_RATES = {8000, 11025, 16000, 22050, 32000, 44100, 48000};
    /** Samples per channel in one buffer: one AAC frame. */
    private static final int FRAME_SAMPLES = 1024;

    private final AudioEventListener listener;
    int sampleRate;
    int channelCount;
    int bitRate;
    int bitsPerSample;
    int audioSource;
    int liveMode;
    FrameListener frameListener;
    boolean externalEncoder;
    boolean muted;
    lsAudioMediaCodec audioEncoder;
    /**
     * Written from other threads and read on every pass of the capture loop, hence volatile.
     */
    volatile boolean stopRequested;
    private volatile boolean enabled;
    private AudioParams audioParams;
    /** Buffers handed on so far. */
    volatile int frames;

    AudioRecorder(AudioEventListener listener) {
        super("AudioRecorder");
        this.listener = listener;
    }

    void setAudioParams(AudioParams audioParams) {
        this.audioParams = audioParams;
    }

    /** While disabled, what is recorded is dropped. */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
        listener.onAudioStarting();
        int code = record();
        if (code != 0) {
            listener.onAudioError(code);
        }
        listener.onAudioStopped(code);
    }

    private int record() {
        if (Arrays.binarySearch(SAMPLE_RATES, sampleRate) < 0) {
            return -2;
        }
        int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int format = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, format);
        if (minSize <= 0) {
            return -3;
        }
        // One frame of samples per channel times bytes per sample: stereo 16-bit gives 1024 * 2 *
        // 2 = 4096 bytes; 8-bit mono gives 1024.
        byte[] buffer = new byte[FRAME_SAMPLES * channelCount * (bitsPerSample == 8 ? 1 : 2)];
        AudioRecord record;
        try {
            // The internal buffer is twice the larger of the minimum size and one frame, so a
            // 4096-byte frame above the minimum gets 8192 bytes.
            record = new AudioRecord(audioSource, sampleRate, channelConfig, format, Math.max(minSize, buffer.length) * 2);
        } catch (RuntimeException e) {
            return -4;
        }
        // The external encoder is used only when it is both requested and present; otherwise raw
        // PCM goes to the native layer after InitAudio.
        boolean encoded = externalEncoder && audioEncoder != null;
        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return -4;
            }
            boolean ready = encoded ? audioEncoder.initEncoder(sampleRate, channelCount, bitRate)
                    : lsMediaNative.InitAudio(sampleRate, channelCount, bitRate, bitsPerSample) == 0;
            if (!ready) {
                return -1;
            }
            try {
                record.startRecording();
            } catch (RuntimeException e) {
                return -5;
            }
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return -7;
            }
            listener.onAudioCaptureStart();
            // Every return after the AudioRecord exists, early error codes included, passes
            // through the finally, which releases the record and, on the encode path, the encoder.
            int code = capture(record, buffer, encoded);
            record.stop();
            listener.onAudioCaptureStop();
            return code;
        } finally {
            record.release();
            if (encoded) {
                audioEncoder.release();
            }
        }
    }

    private int capture(AudioRecord record, byte[] buffer, boolean encoded) {
        // AAC output is written into a buffer the size of one PCM frame.
        byte[] aac = encoded ? new byte[buffer.length] : null;
        while (!stopRequested) {
            int length = record.read(buffer, 0, buffer.length);
            if (length < 0) {
                return -8;
            }
            // Disabled or empty reads are dropped without counting, so frames counts only buffers
            // handed on.
            if (!enabled || length == 0) {
                continue;
            }
            if (muted) {
                // Muting zeroes the read bytes, so buffers keep flowing at the same pace, as
                // silence.
                Arrays.fill(buffer, 0, length, (byte) 0);
            }
            if (frameListener != null) {
                frameListener.onAudioFrame(buffer, length);
            }
            int result = encoded ? lsMediaNative.AudioDataPacket(aac, audioEncoder.encode(buffer, length, aac))
                    : lsMediaNative.AudioCapture(buffer, length);
            // Any non-zero result ends the loop with -8; record then stops the AudioRecord and
            // reports capture stopped.
            if (result != 0) {
                return -8;
            }
            frames++;
        }
        return 0;
    }
}
