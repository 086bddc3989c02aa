package com.netease.LSMediaRecord;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the vendor's native capture, encode, FLV and push library (outside code). It keeps
 * what it is fed: the output it opened, the sizes and rates it was set to, the video frames and
 * audio buffers with their counts and bytes; it writes each frame or buffer, as received, as one
 * FLV tag into the output it was asked to open (a file path in both live modes: it encodes nothing
 * and pushes to no server), and GetStaticsData reports those figures per second.
 */
public final class lsMediaNative {
    private static final int AUDIO_TAG = 8;
    private static final int VIDEO_TAG = 9;

    private static OutputStream out;
    private static long openTime;
    private static boolean videoReady;
    private static boolean audioReady;
    private static final ArrayDeque<byte[]> videoQueue = new ArrayDeque<>();
    private static final ArrayDeque<byte[]> audioQueue = new ArrayDeque<>();
    private static int setWidth, setHeight, setBitRate, setFrameRate, encodeWidth, encodeHeight;
    // This period's figures, since the last GetStaticsData.
    private static long periodStart;
    private static int videoFrames;
    private static long videoBytesIn, audioBytesIn, videoBytesOut, audioBytesOut, writeNanos;

    private lsMediaNative() {
    }

    /** Opens url for recordMode (0 audio, 1 video, 2 both) and writes the FLV header: 0, or -1. */
    public static synchronized int InitOutMedia(int liveMode, String url, int recordMode, int option) {
        UnInitAll();
        try {
            out = new BufferedOutputStream(new FileOutputStream(url));
            int flags = (recordMode != 1 ? 4 : 0) | (recordMode != 0 ? 1 : 0);
            out.write(new byte[]{'F', 'L', 'V', 1, (byte) flags, 0, 0, 0, 9, 0, 0, 0, 0});
        } catch (IOException | RuntimeException e) {
            UnInitAll();
            return -1;
        }
        openTime = periodStart = System.currentTimeMillis();
        return 0;
    }

    /** Writes what is still queued and closes the output: 0, or -1 when none was open or it failed. */
    public static synchronized int UnInitOutMedia(boolean restart) {
        if (out == null) {
            return -1;
        }
        int result = VideoWriteFLV() | AudioWriteFLV();
        try {
            out.close();
        } catch (IOException e) {
            result = -1;
        }
        out = null;
        videoReady = audioReady = false;
        return result == 0 ? 0 : -1;
    }

    /** Forgets everything: output, queues, settings, figures. */
    public static synchronized void UnInitAll() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
        videoReady = audioReady = false;
        videoQueue.clear();
        audioQueue.clear();
        setWidth = setHeight = setBitRate = setFrameRate = encodeWidth = encodeHeight = 0;
        videoFrames = 0;
        videoBytesIn = audioBytesIn = videoBytesOut = audioBytesOut = writeNanos = 0;
    }

    /** Takes the video settings for the open output: 0, or -1 without one. */
    public static synchronized int InitVideo(int width, int height, int encodeWidth, int encodeHeight, int bitRate,
            int frameRate, int orientation, boolean mirror, boolean hardwareFlag, byte[] header, int offset,
            int length, int timestampBase, int timestampScale, boolean filter, boolean hardwareEncode) {
        if (out == null) {
            return -1;
        }
        setWidth = encodeWidth;
        setHeight = encodeHeight;
        setBitRate = bitRate;
        setFrameRate = frameRate;
        videoReady = true;
        return 0;
    }

    /** The GL path's preprocessing runs in the filter view; nothing to set up here. */
    public static void InitVideoPreprocess() {
    }

    /** Takes one NV21 camera frame of width x height: 0, or -1 before InitVideo. */
    public static synchronized int VideoCapture(byte[] frame, int stride, int width, int height, int encodeWidth,
            int encodeHeight, int cropX, int cropY, int mode, int frameCount, boolean mirror) {
        if (!videoReady) {
            return -1;
        }
        lsMediaNative.encodeWidth = encodeWidth;
        lsMediaNative.encodeHeight = encodeHeight;
        return queueVideo(frame, Math.min(frame.length, width * height * 3 / 2));
    }

    /** Takes length bytes of an encoded video packet: 0, or -1 before InitVideo. */
    public static synchronized int VideoDataPacket(byte[] data, int length) {
        if (!videoReady) {
            return -1;
        }
        encodeWidth = setWidth;
        encodeHeight = setHeight;
        return length > 0 ? queueVideo(data, length) : 0;
    }

    /** Takes the audio settings for the open output: 0, or -1 without one. */
    public static synchronized int InitAudio(int sampleRate, int channels, int bitRate, int bitsPerSample) {
        audioReady = out != null;
        return audioReady ? 0 : -1;
    }

    /** Takes length bytes of PCM: 0, or -1 before InitAudio. */
    public static synchronized int AudioCapture(byte[] pcm, int length) {
        return audioReady ? AudioDataPacket(pcm, length) : -1;
    }

    /** Takes length bytes of an encoded audio packet: 0, or -1 without an output. */
    public static synchronized int AudioDataPacket(byte[] data, int length) {
        if (out == null || length < 0) {
            return -1;
        }
        if (length > 0) {
            audioQueue.add(Arrays.copyOf(data, length));
            audioBytesIn += length;
        }
        return 0;
    }

    /** Writes the queued video: 0, or -1 without an output or when writing failed. */
    public static synchronized int VideoWriteFLV() {
        return write(VIDEO_TAG, videoQueue);
    }

    /** Writes the queued audio: 0, or -1 without an output or when writing failed. */
    public static synchronized int AudioWriteFLV() {
        return write(AUDIO_TAG, audioQueue);
    }

    /**
     * Fills 0 video frames/s, 1 video bits/s taken, 2-3 encode size, 4 set frame rate, 5 set bit
     * rate, 6-7 set size, 8 audio bits/s taken, 9-11 video, audio and total bits/s written,
     * 12-17 stage times (0 here), 18 ms spent writing; the period starts again.
     */
    public static synchronized int GetStaticsData(int[] data) {
        long now = System.currentTimeMillis();
        long ms = Math.max(1, now - periodStart);
        periodStart = now;
        Arrays.fill(data, 0, 19, 0);
        data[0] = (int) (videoFrames * 1000L / ms);
        data[1] = (int) (videoBytesIn * 8000 / ms);
        data[2] = encodeWidth;
        data[3] = encodeHeight;
        data[4] = setFrameRate;
        data[5] = setBitRate;
        data[6] = setWidth;
        data[7] = setHeight;
        data[8] = (int) (audioBytesIn * 8000 / ms);
        data[9] = (int) (videoBytesOut * 8000 / ms);
        data[10] = (int) (audioBytesOut * 8000 / ms);
        data[11] = data[9] + data[10];
        data[18] = (int) (writeNanos / 1000000);
        videoFrames = 0;
        videoBytesIn = audioBytesIn = videoBytesOut = audioBytesOut = writeNanos = 0;
        return 0;
    }

    private static int queueVideo(byte[] data, int length) {
        videoQueue.add(Arrays.copyOf(data, length));
        videoFrames++;
        videoBytesIn += length;
        return 0;
    }

    /** One FLV tag per queued packet: type, size, timestamp, stream 0, data, then the tag's size. */
    private static int write(int type, ArrayDeque<byte[]> queue) {
        if (out == null) {
            return -1;
        }
        long begin = System.nanoTime();
        try {
            for (byte[] data; (data = queue.poll()) != null; ) {
                int n = data.length;
                int time = (int) (System.currentTimeMillis() - openTime);
                out.write(new byte[]{(byte) type, (byte) (n >> 16), (byte) (n >> 8), (byte) n,
                        (byte) (time >> 16), (byte) (time >> 8), (byte) time, (byte) (time >> 24), 0, 0, 0});
                out.write(data);
                int size = 11 + n;
                out.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
                if (type == VIDEO_TAG) {
                    videoBytesOut += n;
                } else {
                    audioBytesOut += n;
                }
            }
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            writeNanos += System.nanoTime() - begin;
        }
    }
}
