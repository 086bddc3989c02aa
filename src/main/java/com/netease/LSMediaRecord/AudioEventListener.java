package com.netease.LSMediaRecord;

/**
 * The microphone capture: starting, capture on and off, stopped with its code, and its error codes.
 */
public interface AudioEventListener {
    void onAudioStarting();

    void onAudioCaptureStart();

    void onAudioCaptureStop();

    void onAudioStopped(int code);

    void onAudioError(int errorCode);
}
