package com.netease.LSMediaRecord;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host side of a capture session under Robolectric: the app's handler, which keeps the events
 * it hears (statistics as {TotalTxBytes, videoSetWidth, videoEncodeFrameRate, audioEncodeBitRate,
 * percent}), and the device: cameras, a microphone that delivers in real time, the window that
 * creates the preview surface, and camera frames at the preview's rate.
 */
final class Session implements lsMessageHandler {
    final List<Integer> events = new ArrayList<>();
    final List<int[]> statistics = new ArrayList<>();

    @Override
    public void handleMessage(int msg, Object object) {
        events.add(msg);
        if (msg == 21) {
            Statistics s = (Statistics) object;
            statistics.add(new int[]{s.TotalTxBytes, s.videoSetWidth, s.videoEncodeFrameRate, s.audioEncodeBitRate, s.percent});
        }
    }

    /** A back camera (sensor at 90 degrees) and, with front set, a front one (270). */
    static void cameras(boolean front) {
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        if (front) {
            ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        }
        // A microphone's read takes as long as the sound it returns.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleep(size * 1000L / (record.getSampleRate() * record.getChannelCount() * 2));
                return size;
            }
        });
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** The window creates the view's surface. */
    static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** Runs the device until the handler has heard event `count` times, at most 10 s. */
    boolean runUntil(VideoCameraManager capturer, int event, int count) {
        long end = System.currentTimeMillis() + 10000;
        run(capturer, () -> events.stream().filter(e -> e == event).count() >= count || System.currentTimeMillis() > end);
        return events.stream().filter(e -> e == event).count() >= count;
    }

    /**
     * Runs the device until done: the main looper runs, and the camera of capturer, when given,
     * delivers 320x240 frames at 15 fps.
     */
    static void run(VideoCameraManager capturer, BooleanSupplier done) {
        byte[] frame = new byte[320 * 240 * 3 / 2];
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (capturer != null && capturer.camera != null) {
                shadowOf(capturer.camera).invokePreviewCallback(frame);
            }
            sleep(66);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
