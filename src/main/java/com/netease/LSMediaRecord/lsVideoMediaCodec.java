package com.netease.LSMediaRecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * The hardware AVC encoder: YUV420 frames in, H.264 bytes out. Its static helpers start and feed
 * any MediaCodec encoder; lsAudioMediaCodec uses them too.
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
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate : width * height * 3);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = startEncoder(format);
        frameIndex = 0;
        return encoder != null;
    }

    /**
     * Feeds inputLength bytes of one frame and copies what the encoder gives back into output,
     * at most outputCapacity bytes; returns the number of bytes written, or -1 on failure.
     */
    public int EncodeMediaCODECVideoEncoder(int inputLength, int outputCapacity, byte[] input, byte[] output) {
        return encode(encoder, bufferInfo, input, inputLength, frameIndex++ * 1000000L / frameRate, output, outputCapacity);
    }

    /** Creates, configures and starts an encoder for format; null when this device has none. */
    static MediaCodec startEncoder(MediaFormat format) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            return codec;
        } catch (Exception e) {
            lsLogUtil.instance().e("lsVideoMediaCodec", "initEncoder failed", e);
            if (codec != null) {
                codec.release();
            }
            return null;
        }
    }

    /**
     * Queues inputLength bytes of input at ptsUs, then copies every output buffer that is ready
     * into output, at most outputCapacity bytes; returns the bytes written, or -1 on failure.
     */
    static int encode(MediaCodec codec, MediaCodec.BufferInfo info, byte[] input, int inputLength, long ptsUs,
                      byte[] output, int outputCapacity) {
        if (codec == null) {
            return -1;
        }
        try {
            int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
            if (inIndex >= 0) {
                ByteBuffer in = codec.getInputBuffer(inIndex);
                in.clear();
                int length = Math.min(inputLength, in.remaining());
                in.put(input, 0, length);
                codec.queueInputBuffer(inIndex, 0, length, ptsUs, 0);
            }
            int written = 0;
            int outIndex = codec.dequeueOutputBuffer(info, 0);
            // The first call reports the output format before any data.
            while (outIndex >= 0 || outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    int length = Math.min(info.size, outputCapacity - written);
                    out.position(info.offset);
                    out.get(output, written, length);
                    written += length;
                    codec.releaseOutputBuffer(outIndex, false);
                }
                outIndex = codec.dequeueOutputBuffer(info, 0);
            }
            return written;
        } catch (Exception e) {
            lsLogUtil.instance().e("lsVideoMediaCodec", "encode failed", e);
            return -1;
        }
    }
}
