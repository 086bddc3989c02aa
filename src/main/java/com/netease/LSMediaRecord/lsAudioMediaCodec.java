package com.netease.LSMediaRecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * The hardware AAC encoder: 16-bit PCM in, AAC frames out, and the bit rate it really gives over
 * the last second.
 */
public class lsAudioMediaCodec {

    private MediaCodec encoder;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int bytesPerSecond;
    private long bytesIn;
    private long windowStart;
    private int windowBytes;
    private volatile int encodeBitrate;

    /** Starts an AAC-LC encoder; false when this device has none that accepts the settings. */
    boolean initEncoder(int sampleRate, int channels, int bitRate) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        bytesPerSecond = sampleRate * channels * 2;
        bytesIn = 0;
        windowStart = System.currentTimeMillis();
        windowBytes = 0;
        encoder = lsVideoMediaCodec.startEncoder(format);
        return encoder != null;
    }

    /** Encodes length bytes of pcm into output; returns the AAC bytes written, or -1 on failure. */
    int encode(byte[] pcm, int length, byte[] output) {
        int written = lsVideoMediaCodec.encode(encoder, bufferInfo, pcm, length, bytesIn * 1000000L / bytesPerSecond,
                output, output.length);
        bytesIn += length;
        if (written > 0) {
            windowBytes += written;
        }
        long now = System.currentTimeMillis();
        if (now - windowStart >= 1000) {
            encodeBitrate = (int) (windowBytes * 8000L / (now - windowStart));
            windowStart = now;
            windowBytes = 0;
        }
        return written;
    }

    /** Bits per second of AAC output over the last full second. */
    public int getAudioEncodeBitrate() {
        return encodeBitrate;
    }

    void release() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }
}
