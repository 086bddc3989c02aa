package com.netease.LSMediaRecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * The hardware AVC encoder: YUV420 frames in, H.264 bytes out.
 */
public class lsVideoMediaCodec {

    private static final String MIME = "video/avc";
    private static final long TIMEOUT_US = 10000;

    public MediaCodec encoder;

    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private long frameIndex;
    private int frameRate = 15;

    /**
     * Sets up and starts an AVC encoder of the given size and bit rate (bits per second); false
     * when this device has none that accepts them.
     */
    public boolean initEncoder(int width, int height, int bitrate) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate : width * height * 3);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            frameIndex = 0;
            return true;
        } catch (Exception e) {
            lsLogUtil.instance().e("lsVideoMediaCodec", "initEncoder failed", e);
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            return false;
        }
    }

    /**
     * Feeds inputLength bytes of one frame and copies what the encoder gives back into output,
     * at most outputCapacity bytes; returns the number of bytes written, or -1 on failure.
     */
    public int EncodeMediaCODECVideoEncoder(int inputLength, int outputCapacity, byte[] input, byte[] output) {
        if (encoder == null) {
            return -1;
        }
        try {
            int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (inIndex >= 0) {
                ByteBuffer in = encoder.getInputBuffer(inIndex);
                in.clear();
                int length = Math.min(inputLength, in.remaining());
                in.put(input, 0, length);
                encoder.queueInputBuffer(inIndex, 0, length, frameIndex++ * 1000000L / frameRate, 0);
            }
            int written = 0;
            int outIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            while (outIndex >= 0) {
                ByteBuffer out = encoder.getOutputBuffer(outIndex);
                int length = Math.min(bufferInfo.size, outputCapacity - written);
                out.position(bufferInfo.offset);
                out.get(output, written, length);
                written += length;
                encoder.releaseOutputBuffer(outIndex, false);
                outIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            }
            return written;
        } catch (Exception e) {
            lsLogUtil.instance().e("lsVideoMediaCodec", "encode failed", e);
            return -1;
        }
    }
}
