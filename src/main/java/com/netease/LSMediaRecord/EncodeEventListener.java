package com.netease.LSMediaRecord;

/**
 * The encode stages of both halves: running or not.
 */
public interface EncodeEventListener {
    void onVideoEncodeStart();

    void onVideoEncodeStop();

    void onAudioEncodeStart();

    void onAudioEncodeStop();
}
