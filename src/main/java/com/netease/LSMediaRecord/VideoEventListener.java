package com.netease.LSMediaRecord;

/**
 * The video half: its first frame is through, or an error code of the capture.
 */
public interface VideoEventListener {
    void onVideoStart();

    void onVideoError(int errorCode);
}
