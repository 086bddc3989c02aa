package com.netease.LSMediaRecord;

/**
 * Drives the audio half's encode stage: reports it running and stopped, and tells the controller
 * the audio has started once the first buffer is through the recorder.
 */
final class AudioEncodeThread extends SessionThread {
    private final AudioRecorder recorder;
    private boolean started;

    AudioEncodeThread(LiveRecordController controller) {
        super("AudioEncodeThread", controller);
        this.recorder = controller.audioRecorder;
    }

    @Override
    void begin() {
        controller.onAudioEncodeStart();
    }

    @Override
    void step() {
        if (!started && recorder != null && recorder.frames > 0) {
            started = true;
            controller.onRecordStarted();
        }
    }

    @Override
    void end() {
        controller.onAudioEncodeStop();
    }
}
