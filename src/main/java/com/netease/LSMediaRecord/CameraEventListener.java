package com.netease.LSMediaRecord;

/**
 * What VideoCameraManager reports: the camera's own events, with the video errors and the preview
 * state. The per-frame notices do nothing unless a listener wants them.
 */
public interface CameraEventListener extends VideoEventListener, PreviewEventListener {
    void onCameraStart();

    void onCameraStopped(int code);

    void onCameraSwitched(int cameraId);

    void onFlashStart();

    void onFlashStop();

    void onFlashNotSupported();

    default void onResumeEncode() {
    }

    default void onFrameCount(int frameCount) {
    }

    default void onVideoInitialized() {
    }
}
