package com.netease.LSMediaRecord;

/**
 * The app's frame callback: each PCM buffer the microphone capture records.
 */
public interface FrameListener {
    void onAudioFrame(byte[] data, int length);
}
