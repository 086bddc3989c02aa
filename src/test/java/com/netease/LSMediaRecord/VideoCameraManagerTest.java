/*
 * Checks VideoCameraManager as lsMediaCapture drives it under Robolectric: the camera's preview,
 * switching, errors and release; the choice of preview size and frame rate; dropping frames down
 * to the target rate; and the hardware path from NV21 frames into the FLV output. Session supplies
 * camera 0 at the back and camera 1 at the front, plus the handler that keeps every event. The
 * camera opens when the surface is created, so previewing calls createSurface after
 * startVideoPreview. setUp resets the cameras, the native layer and the static frame count;
 * keptOrDropped instead sets the capturer's rate fields directly and reads the frame count to tell
 * kept frames from dropped ones.
 */
package com.netease.LSMediaRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** VideoCameraManager's camera, preview, frame dropping and encode. */
@RunWith(RobolectricTestRunner.class)
public class VideoCameraManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Session session = new Session();
    private String output;

    @Before
    public void setUp() throws Exception {
        Session.cameras(true);
        lsMediaNative.UnInitAll();
        VideoCameraManager.frameCount = 0;
        output = new File(folder.getRoot(), "out.flv").getPath();
    }

    private lsMediaCapture previewing(int width, int height, int frameRate) {
        lsMediaCapture capture = new lsMediaCapture(session, app, 0, output);
        SurfaceView view = new SurfaceView(app);
        capture.startVideoPreview(view, width, height, frameRate, 500000);
        Session.createSurface(view);
        return capture;
    }

    @Test
    public void previewOnTheSurfaceEncodesFramesSwitchesAndReleases() {
        lsMediaCapture capture = previewing(320, 240, 15);
        VideoCameraManager capturer = capture.capturer;
        Camera back = capturer.camera;
        assertTrue(shadowOf(back).isPreviewing());
        // Matches the 90-degree back sensor set in Session.cameras.
        assertEquals(90, shadowOf(back).getDisplayOrientation());
        assertEquals("320x240", back.getParameters().get("preview-size"));

        assertTrue(capture.startRecording(lsMediaCapture.RECORD_VIDEO, 44100, 1, 64000));
        assertTrue(session.runUntil(capturer, 15, 1));
        assertTrue(VideoCameraManager.frameCount > 0);
        int[] figures = new int[23];
        // The array is filled by the native layer; slots 2 to 7 hold the preview and encode
        // figures checked next.
        lsMediaNative.GetStaticsData(figures);
        // Frames at the encode size; portrait sets the encoder up with width and height swapped.
        assertArrayEquals(new int[]{320, 240, 15, 500000, 240, 320}, Arrays.copyOfRange(figures, 2, 8));

        capture.switchCamera();
        Camera front = capturer.camera;
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, VideoCameraManager.getCameraId());
        assertTrue(shadowOf(front).isPreviewing());
        // The front sensor at 270 degrees also gives a display orientation of 90.
        assertEquals(90, shadowOf(front).getDisplayOrientation());

        capture.stopRecording(true);
        assertTrue(session.runUntil(null, 16, 1));
        assertTrue(shadowOf(front).isReleased());
        assertTrue(capturer.cameraReleased);
        session.events.removeIf(event -> event == 21);
        // 19 is the switch, the same event the error test sees for each switch.
        assertEquals(Arrays.asList(14, 15, 19, 17, 16), session.events);
    }

    @Test
    public void previewFallsBackTo640x480AndPicksTheFrameRateInPreferenceOrder() {
        // 1280x720 isn't offered, so the preview falls back to 640x480, and asking for 25 sets 30.
        VideoCameraManager capturer = previewing(1280, 720, 25).capturer;
        Camera.Parameters parameters = capturer.camera.getParameters();
        assertEquals("640x480", parameters.get("preview-size"));
        assertEquals(30, parameters.getPreviewFrameRate());
        session.runUntil(null, 14, 1);
        assertEquals(Arrays.asList(13, 14), session.events);

        // {supported rates, setting, chosen}; 0 marks the camera's own rate left as it was.
        String[] supported = {"10,15,30", "20,25", "10,25"};
        // With 10, 15 and 30 supported, asking for 25 sets 30 and asking for 24 sets nothing. With
        // 20 and 25 supported, asking for 15 sets 20.
        int[][] choices = {{0, 30, 30}, {0, 25, 30}, {0, 20, 30}, {0, 15, 15}, {0, 10, 10}, {0, 24, 0},
                {1, 30, 25}, {1, 15, 20}, {1, 10, 20}, {2, 30, 25}, {2, 20, 25}, {2, 15, 0}};
        for (int[] choice : choices) {
            parameters = capturer.camera.getParameters();
            parameters.set("preview-frame-rate-values", supported[choice[0]]);
            // Zeroing the rate first lets a row whose chosen value is 0 show that the rate was
            // left untouched.
            parameters.setPreviewFrameRate(0);
            capturer.camera.setParameters(parameters);
            capturer.setupCameraAndStartPreview(320, 240, 0, choice[1]);
            assertEquals(Arrays.toString(choice), choice[2], capturer.camera.getParameters().getPreviewFrameRate());
        }
    }

    @Test
    public void cameraErrorsSwitchCycleAndReleaseEndTheCameraThread() throws Exception {
        lsMediaCapture capture = previewing(320, 240, 15);
        VideoCameraManager capturer = capture.capturer;
        // Reads the error callback that the capturer registered with the camera, so errors can be
        // raised by hand.
        Camera.ErrorCallback errors = ReflectionHelpers.getField(capturer.camera, "mErrorCallback");
        errors.onError(Camera.CAMERA_ERROR_SERVER_DIED, capturer.camera);
        // A second error changes nothing further; the events show 7 only once.
        errors.onError(Camera.CAMERA_ERROR_SERVER_DIED, capturer.camera);
        assertFalse(capture.controller.previewReady);

        capture.switchCamera();
        // Two switches return to camera 0.
        capture.switchCamera();
        assertEquals(0, VideoCameraManager.getCameraId());
        Thread cameraThread = capturer.cameraThread;
        // Releasing also ends the camera thread, which is joined below.
        capturer.releaseCamera();
        assertNull(capturer.camera);
        cameraThread.join(2000);
        assertFalse(cameraThread.isAlive());
        session.runUntil(null, 19, 2);
        // Preview ready, camera error once, switched to 1 and back to 0.
        assertEquals(Arrays.asList(14, 7, 19, 19), session.events);

        // Camera 1 asked for where there is none: reported, and camera 0's orientation is used.
        Session.cameras(false);
        capturer = new lsMediaCapture(session, app, 0, output).capturer;
        // Camera 1 is requested after cameras(false) has left only camera 0.
        VideoCameraManager.cameraId = 1;
        capturer.setupCameraAndStartPreview(320, 240, 0, 15);
        session.runUntil(null, 22, 1);
        // Events 0 to 3 come from the first part of the test, so the fifth is this report.
        assertEquals(22, (int) session.events.get(4));
    }

    /** A camera whose preview, once asked, fails to start (held by another app). */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Static, so it can be set before the capture opens the camera; startPreview clears it on
         * the first failure so that the next attempt succeeds.
         */
        static boolean busy;

        @Implementation
        protected void startPreview() {
            if (busy) {
                busy = false;
                throw new RuntimeException("startPreview failed");
            }
            super.startPreview();
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aPreviewThatFailsToStartOpensTheCameraAgainNextTime() throws Exception {
        BusyCamera.busy = true;
        lsMediaCapture capture = new lsMediaCapture(session, app, 0, output);
        SurfaceView view = new SurfaceView(app);
        capture.startVideoPreview(view, 320, 240, 15, 500000);
        Session.createSurface(view);
        // The failed preview leaves no camera and ends the camera thread, as joined below.
        assertNull(capture.capturer.camera);
        Thread failed = capture.capturer.cameraThread;
        failed.join(2000);
        assertFalse(failed.isAlive());

        // The next surface creation opens the camera again.
        Session.createSurface(view);
        assertTrue(shadowOf(capture.capturer.camera).isPreviewing());
        session.runUntil(null, 14, 1);
        // The failure reports 3 and 7 before the second attempt's 14.
        assertEquals(Arrays.asList(3, 7, 14), session.events);
    }

    /**
     * Sets the target and preview rates, then feeds frames one at a time, recording K when
     * frameCount grew and D when it didn't.
     */
    private static String keptOrDropped(VideoCameraManager capturer, int previewFps, int target, int frames) {
        capturer.frameRate = target;
        capturer.previewFps = previewFps;
        // The measured rate stays as set: the next sample is far off.
        capturer.lastFpsTime = Long.MAX_VALUE / 2;
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < frames; i++) {
            int before = VideoCameraManager.frameCount;
            capturer.onPreviewFrame(new byte[12], null);
            pattern.append(VideoCameraManager.frameCount > before ? 'K' : 'D');
        }
        return pattern.toString();
    }

    @Test
    public void framesAreDroppedDownToTheTargetRateAsTheWorkedExamplesSay() {
        VideoCameraManager capturer = new lsMediaCapture(session, app, 0, output).capturer;
        // The software path with sending on, so every kept frame raises frameCount.
        capturer.hardwareEncode = false;
        capturer.startSend = true;
        // 60 fps to 15: drop 3, keep 1.
        assertEquals("DDDKDDDKDDDK", keptOrDropped(capturer, 60, 15, 12));
        // 30 to 25: six kept, one dropped, then five kept to each drop.
        assertEquals("KKKKKKDKKKKKDKKKKKDK", keptOrDropped(capturer, 30, 25, 20));
        // 55 to 20: drop 1, keep 1, and 15 carried to the next cycle.
        capturer.dropBudget = 0;
        assertEquals("DK", keptOrDropped(capturer, 55, 20, 2));
        assertEquals(15, capturer.dropBudget);
        // 30 to 23: excess 7, one in five dropped, and no carry (-2 / 3 is 0).
        capturer.dropBudget = 0;
        capturer.holdCount = 0;
        assertEquals("KKKKDKKKDKKK", keptOrDropped(capturer, 30, 23, 12));
        assertEquals(0, capturer.dropBudget);
        // Below the target every frame is kept; a target of 0 keeps none.
        assertEquals("KKKK", keptOrDropped(capturer, 20, 25, 4));
        assertEquals("DDDD", keptOrDropped(capturer, 20, 0, 4));
    }

    @Test
    public void hardwarePathReordersNv21ToI420AndPacketsTheEncodedFrame() throws Exception {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // An encoder that hands its input back.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        lsMediaCapture capture = new lsMediaCapture(session, app, 0, output);
        // A 4x2 frame keeps the buffers small enough to check byte by byte.
        capture.controller.setVideoParams(4, 2, 100000, 15, true);
        VideoCameraManager capturer = capture.capturer;
        capturer.startSend = true;
        // The output is opened before the frame arrives, so the encoded frame is written into it.
        assertEquals(0, lsMediaNative.InitOutMedia(0, output, 1, 0));

        // 4x2 luma, then the chroma interleaved V,U: V0 U0 V1 U1.
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 100, -56, 101, -55};
        capturer.onPreviewFrame(frame, null);
        // In I420 the 8 luma bytes stay put, then come all U bytes (-56, -55), then all V bytes
        // (100, 101). The reorder is done in place on the array that was passed in.
        byte[] i420 = {0, 1, 2, 3, 4, 5, 6, 7, -56, -55, 100, 101};
        assertArrayEquals(i420, frame);

        // Closing the output completes the FLV file that is read next.
        assertEquals(0, lsMediaNative.UnInitOutMedia(false));
        byte[] flv = Files.readAllBytes(new File(output).toPath());
        // Header (13 bytes), one video tag header (11), the frame as encoded, its tag size (4).
        assertEquals(13 + 11 + 12 + 4, flv.length);
        // Byte 13 is the first tag's type; 9 marks video.
        assertEquals(9, flv[13]);
        // The tag's data starts at 24, which is 13 header bytes plus the 11-byte tag header.
        assertArrayEquals(i420, Arrays.copyOfRange(flv, 24, 36));
    }
}
