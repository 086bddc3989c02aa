package com.netease.LSMediaRecord;

/**
 * Writes the encoded video to the FLV output while running (file mode).
 */
final class VideoWriteThread extends SessionThread {
    VideoWriteThread(LiveRecordController controller) {
        super("VideoWriteFLVThread", controller);
    }

    @Override
    void step() {
        controller.writeVideoFlv();
    }
}
