package com.netease.LSMediaRecord;

/**
 * The record side: the audio half has started, and the FLV writers' turns.
 */
public interface RecordListener {
    void onRecordStarted();

    void writeVideoFlv();

    void writeAudioFlv();
}
