package com.netease.LSMediaRecord;

/**
 * Writes the recorded audio to the FLV output while running (file mode).
 */
final class AudioWriteThread extends SessionThread {
    AudioWriteThread(LiveRecordController controller) {
        super("AudioWriteFLVThread", controller);
    }

    @Override
    void step() {
        controller.writeAudioFlv();
    }
}
