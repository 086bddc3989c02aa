package com.netease.LSMediaRecord;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Timer;

/**
 * The library's start: creates LiveRecordController and VideoCameraManager for the app's
 * lsMessageHandler, joins them, and runs a session: camera preview on a SurfaceView, recording
 * (live mode 0, to a file) or streaming (1) of audio, video or both, stop, restart and camera switch.
 * The handler hears 14 when the preview runs, 15 when recording runs, 21 with Statistics every
 * second, and 16 when a session ends.
 */
public final class lsMediaCapture {
    public static final int RECORD_AUDIO = 0;
    public static final int RECORD_VIDEO = 1;
    public static final int RECORD_AV = 2;

    final LiveRecordController controller;
    final VideoCameraManager capturer;
    private final Context context;

    public lsMediaCapture(lsMessageHandler handler, Context context, int liveMode, String outputUrl) {
        this.context = context;
        controller = new LiveRecordController(handler,
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE), context, false, false);
        capturer = new VideoCameraManager(0, controller, context);
        controller.videoCapturer = capturer;
        controller.liveMode = liveMode;
        controller.outputUrl = outputUrl;
        controller.statistics = new Statistics();
        controller.batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        controller.batteryReceiver = controller.new BatteryReceiver();
        context.registerReceiver(controller.batteryReceiver, controller.batteryFilter);
    }

    /**
     * Shows the camera's preview on view once its surface exists; frames of width x height are
     * recorded at frameRate and bitRate (bits per second).
     */
    public void startVideoPreview(SurfaceView view, int width, int height, int frameRate, int bitRate) {
        controller.videoWidth = width;
        controller.videoHeight = height;
        controller.videoFrameRate = frameRate;
        controller.videoBitRate = bitRate;
        controller.setVideoParams(width, height, bitRate, frameRate, controller.externalEncoder);
        // A plain SurfaceView, no GL filter: frames come through the preview callback.
        capturer.useFilter = false;
        capturer.cameraView = view;
        capturer.focusSurfaceView = view;
        capturer.cameraSurface = new CameraSurface(capturer, controller, width, height, frameRate);
        view.getHolder().addCallback(capturer.cameraSurface);
    }

    /**
     * Opens the output and starts recordMode (RECORD_AUDIO, RECORD_VIDEO or RECORD_AV) with 16-bit
     * microphone audio; video needs the preview running. False when something failed to start.
     */
    public boolean startRecording(int recordMode, int sampleRate, int channels, int audioBitRate) {
        controller.recordMode = recordMode;
        controller.audioSampleRate = sampleRate;
        controller.audioChannels = channels;
        controller.audioBitRate = audioBitRate;
        controller.audioBitsPerSample = 16;
        controller.audioSource = MediaRecorder.AudioSource.MIC;
        int result = lsMediaNative.InitOutMedia(controller.liveMode, controller.outputUrl, recordMode, 0);
        if (result != 0) {
            LiveRecordController.postEvent(result == -1 ? 4 : 5, "InitRecord Error");
            return false;
        }
        controller.outputInitialized = true;
        controller.firstStatistics = true;
        if (!((recordMode == RECORD_AUDIO || controller.startVideoLiveStream())
                && (recordMode == RECORD_VIDEO || controller.startAudioLiveStream()))) {
            return false;
        }
        controller.staticsArray = new int[23];
        Timer timer = new Timer();
        timer.schedule(controller.new StatisticsTask(timer), 1000L, controller.statisticsIntervalSec * 1000L);
        controller.statisticsStarted = true;
        return true;
    }

    /**
     * Stops recording and closes the output; with release, also the camera, and the session ends.
     * The handler hears 18 and 17 as audio and video stop, then 16.
     */
    public void stopRecording(boolean release) {
        if (controller.statisticsTimer != null) {
            controller.statisticsTimer.cancel();
        }
        controller.statisticsStarted = false;
        capturer.startSend = false;
        controller.stopVideoLiveStream();
        controller.stopAudioLiveStream();
        // The camera's capture for this recording is over (code 0): StopRecordTask waits for that.
        controller.onCameraStopped(0);
        if (controller.recordMode != RECORD_AUDIO) {
            LiveRecordController.postEvent(29, "Stop Video Capture Finished");
        }
        if (release) {
            controller.stopCapture();
            controller.videoStopped = true;
            controller.audioStopped = true;
            context.unregisterReceiver(controller.batteryReceiver);
        }
        Timer timer = new Timer();
        timer.schedule(controller.new StopRecordTask(timer), 0L);
    }

    /** Stops and starts the same recording again into a new output: 16, then 15 once it runs. */
    public void restartRecording() {
        controller.restartPending = true;
        stopRecording(false);
    }

    public void switchCamera() {
        capturer.switchCamera();
    }
}
