package com.netease.LSMediaRecord;

/**
 * Drives the video half's encode stage: reports it running and stopped, and tells the controller
 * the video has started once the first frame is through the capturer's encode.
 */
final class VideoEncodeThread extends SessionThread {
    private final int startCount = VideoCameraManager.frameCount;
    private boolean started;

    VideoEncodeThread(LiveRecordController controller) {
        super("VideoEncodeThread", controller);
    }

    @Override
    void begin() {
        controller.onVideoEncodeStart();
    }

    @Override
    void step() {
        if (!started && VideoCameraManager.frameCount > startCount) {
            started = true;
            controller.onVideoStart();
        }
    }

    @Override
    void end() {
        controller.onVideoEncodeStop();
    }
}
