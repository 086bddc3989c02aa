/*
 * Runs the legacy Android Camera API for a live video pipeline. openCamera opens the camera on its
 * own looper thread, and setupCameraAndStartPreview sets preview size, NV21 format, focus, frame
 * rate and flash, then starts preview either to surfaceTexture or with this object as the preview
 * callback. Frames that reach onPreviewFrame while startSend is set are thinned toward frameRate.
 * The first kept frame, when frameCount is 0, initialises the native video side, and every kept
 * frame goes to encodeFrame, which converts it and hands it to lsMediaNative.VideoCapture or to a
 * lazily built lsVideoMediaCodec. Camera id, screen orientation, frame counter, encode size and
 * the event listener are static, so all instances share them, and problems are reported to the
 * listener as negative error codes.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The class is its own Camera.PreviewCallback, which is what lets startCameraPreview(false)
 * register it directly. onZoomChange is present only to satisfy OnZoomChangeListener.
 */
public final class VideoCameraManager implements Camera.OnZoomChangeListener, Camera.PreviewCallback {
    /**
     * Set only in the constructor from the display rotation, as 0 to 3 for ROTATION_0 to
     * ROTATION_270. encodeFrame and onPreviewFrame branch on this value, so a rotation after
     * construction is not reflected here.
     */
    private static int screenOrientation;
    /**
     * Installed on each camera in openCamera and removed in releaseCamera and stopCameraPreview.
     * Whatever the error code, it reports onPreviewError and logs the code.
     */
    private Camera.ErrorCallback errorCallback;
    Context context;
    private boolean hardwareFlag;
    /**
     * Result of computeDisplayOrientation, in degrees 0 to 359. It is -1 when
     * setDisplayOrientation threw, which setupCameraAndStartPreview treats as a preview error.
     */
    private int displayOrientation;
    /**
     * Encoder output buffer of encodeWidth*encodeHeight*3/2 bytes. It is allocated with swapBuffer
     * and the codec on the first hardware encode.
     */
    private byte[] encodeBuffer;
    /**
     * Holds a copy of the interleaved chroma plane, encodeWidth*encodeHeight/2 bytes, while it is
     * split into two separate planes.
     */
    private byte[] swapBuffer;
    /**
     * Stays true until the first encodeFrame call ends, so the long parameter log lines appear
     * only once.
     */
    private boolean logFirstFrame;
    /**
     * Set when the requested size is in the supported list. Setup clears it again, so a later call
     * does not inherit an earlier match.
     */
    private boolean sizeMatched;
    Camera camera;
    /**
     * Passed to Camera.open. encodeFrame treats 0 as the back camera and 1 as the front camera,
     * and reopenCamera cycles the value modulo the camera count.
     */
    public static int cameraId;
    private int previewWidth;
    private int previewHeight;
    /**
     * A new thread is made by each openCamera call. It runs cameraLooper until releaseCamera,
     * reopenCamera or a failed open quits it.
     */
    protected Thread cameraThread;
    protected Looper cameraLooper;
    private boolean focusSupported;
    private ShakeDetector shakeDetector;
    private Camera.AutoFocusCallback autoFocusCallback;
    SurfaceView focusSurfaceView;
    SurfaceView cameraView;
    boolean previewStarted;
    /**
     * Static, and replaced by each constructor call, so every instance reports to the listener
     * passed in last.
     */
    static CameraEventListener videoCallback;
    private int numberOfCameras;
    boolean hardwareEncode;
    /**
     * framesSinceSample, lastFpsTime and previewFps measure the incoming preview rate over windows
     * of at least one second.
     */
    int framesSinceSample;
    long lastFpsTime;
    int previewFps;
    /**
     * dropBudget, skipCounter and holdCount carry the frame-dropping state of onPreviewFrame from
     * one frame to the next.
     */
    int dropBudget;
    int skipCounter;
    int holdCount;
    /**
     * lastEncodeTime, framesThisSecond and encodeFps measure the rate of frames that survive
     * dropping.
     */
    long lastEncodeTime;
    int framesThisSecond;
    int encodeFps;
    /**
     * When set, reconnectCamera calls Camera.reconnect before the camera is released or reopened.
     * Every path that tests it also clears it.
     */
    protected boolean cameraLocked;
    /**
     * True whenever no camera is open. It starts true so that the first setup call opens a camera.
     */
    public boolean cameraReleased;
    private int frameRateSetting;
    boolean sensorEnabled;
    public boolean surfaceTexInit;
    /**
     * onPreviewFrame ignores every frame while this is false. It is volatile so that a change made
     * on another thread is seen by the camera callback.
     */
    volatile boolean startSend;
    /**
     * encodeStartTime, lastEncodeTick, totalEncodeTime and encodedCount add up the milliseconds
     * between kept frames after the first one.
     */
    private long encodeStartTime;
    private long lastEncodeTick;
    private int totalEncodeTime;
    private int encodedCount;
    /**
     * maxZoom caches the last value that getMaxZoom read.
     */
    int currentZoom;
    int maxZoom;
    int exposureCompensation;
    int minExposure;
    int maxExposure;
    /**
     * Static, so clearing it in releaseCamera clears it for every instance.
     */
    static byte[] sharedBuffer;
    /**
     * Static count of frames passed to encodeFrame. The value 0 makes onPreviewFrame call
     * InitVideo before encoding, and the count is also handed to each VideoCapture call.
     */
    static int frameCount;
    /**
     * bufferOffset, bufferLength, timestampBase and timestampScale go unchanged into
     * lsMediaNative.InitVideo. resetEncodeState sets all of them to -1.
     */
    private int bufferOffset;
    private int bufferLength;
    private int timestampBase;
    private int timestampScale;
    /**
     * A 100-byte array handed to InitVideo on the first frame. onPreviewFrame creates it through
     * resetEncodeState when it is null.
     */
    public byte[] headerBuffer;
    /**
     * Created in encodeFrame from the encode size and bitrate at the time of the first hardware
     * frame.
     */
    private lsVideoMediaCodec mediaCodec;
    private StreamListener dataCallback;
    boolean useFilter;
    /**
     * Static encode size. Portrait InitVideo passes the two values in swapped order, and the
     * hardware path indexes frames as if they had exactly this size.
     */
    static int encodeWidth;
    static int encodeHeight;
    /**
     * Target rate for dropping in onPreviewFrame. The value 0 drops every frame.
     */
    int frameRate;
    /**
     * Set to the camera's own array for the latest frame; the array is stored as is.
     */
    public byte[] lastFrame;
    /**
     * Passed to every native VideoCapture and InitVideo call.
     */
    private boolean videoMirror;
    /**
     * Passed to the hardware codec at creation and to InitVideo.
     */
    int bitrate;
    CameraSurface cameraSurface;
    lsAreaFocus areaFocus;
    /**
     * The preview target when startCameraPreview is called with true.
     */
    public SurfaceTexture surfaceTexture;

    /**
     * Sets every counter and flag to its start value, then records the screen rotation and wires
     * the shake detector to autofocus. It also stores the camera id and listener in static fields.
     * No camera is opened here; openCamera, or a setup call while cameraReleased is true, does
     * that.
     */
    public VideoCameraManager(final int cameraId, final CameraEventListener videoCallback, Context context) {
        this.errorCallback = new Camera.ErrorCallback() {
            @Override
            public final void onError(final int error, final Camera camera) {
                if (VideoCameraManager.videoCallback != null) {
                    VideoCameraManager.videoCallback.onPreviewError();
                }
                lsLogUtil.instance().e("lsVideoCameraManager", "open camera failed: " + error);
            }
        };
        this.previewStarted = false;
        this.focusSupported = false;
        this.logFirstFrame = true;
        this.sizeMatched = false;
        this.encodeBuffer = null;
        this.swapBuffer = null;
        this.hardwareEncode = false;
        this.framesSinceSample = 0;
        this.lastFpsTime = 0L;
        this.previewFps = 0;
        this.dropBudget = 0;
        this.skipCounter = 0;
        this.holdCount = 0;
        this.lastEncodeTime = 0L;
        this.framesThisSecond = 0;
        this.encodeFps = 0;
        this.cameraLocked = false;
        this.cameraReleased = true;
        this.sensorEnabled = false;
        this.surfaceTexInit = false;
        this.startSend = false;
        this.encodeStartTime = 0L;
        this.lastEncodeTick = 0L;
        this.totalEncodeTime = 0;
        this.encodedCount = 0;
        this.currentZoom = 0;
        this.maxZoom = 0;
        this.exposureCompensation = 0;
        this.minExposure = 0;
        this.maxExposure = 0;
        this.videoMirror = false;
        this.useFilter = false;
        // The later assignments win, so useFilter and hardwareEncode both start true. That selects
        // the SurfaceTexture preview path in setup and the codec allocation in encodeFrame.
        this.useFilter = true;
        this.hardwareEncode = true;
        this.context = context;
        // The rotation is read once at construction. A value outside the four cases leaves the
        // previous static screenOrientation as it was.
        switch (((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                VideoCameraManager.screenOrientation = 0;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationPortrait");
                break;
            case Surface.ROTATION_90:
                VideoCameraManager.screenOrientation = 1;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationLandscape");
                break;
            case Surface.ROTATION_180:
                VideoCameraManager.screenOrientation = 2;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationPortraitUpSideDown");
                break;
            case Surface.ROTATION_270:
                VideoCameraManager.screenOrientation = 3;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationLandscapeLeftSideRight");
                break;
            default:
                break;
        }
        (this.shakeDetector = new ShakeDetector(context)).listener = new ShakeDetector.OnShakeListener() {
            @Override
            public final void onShake() {
                try {
                    VideoCameraManager.this.camera.autoFocus(VideoCameraManager.this.autoFocusCallback);
                }
                catch (Exception ex) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Set Camera Focus fail", ex);
                    ex.printStackTrace();
                }
            }
        };
        VideoCameraManager.videoCallback = videoCallback;
        // Read once here. hasCamera, reopenCamera and switchCamera rely on this count.
        this.numberOfCameras = Camera.getNumberOfCameras();
        VideoCameraManager.cameraId = cameraId;
        // Only failed focus attempts are logged; a success needs no action.
        this.autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public final void onAutoFocus(final boolean success, final Camera camera) {
                if (!success) {
                    lsLogUtil.instance().w("lsVideoCameraManager", "Camera mAutoFocusCallBack success:" + success);
                }
            }
        };
    }

    /**
     * Returns the clockwise rotation that makes preview upright and applies it when a camera is
     * given. Back camera, sensor 90, display ROTATION_90: (90 - 90 + 360) % 360 = 0. Front camera,
     * sensor 270, ROTATION_0: 360 - 270 = 90. Front camera, sensor 270, ROTATION_90: (270 + 90) %
     * 360 = 0, and 360 - 0 = 360, which % 360 makes 0.
     */
    private int computeDisplayOrientation(int cameraId, final Camera camera, final int displayRotation) {
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Only an invalid id of 1 falls back to 0 and reports -11, and the fallback changes only
        // the local value, not the static cameraId. Any other invalid id reaches getCameraInfo
        // unchanged.
        if (!this.hasCamera(cameraInfo, cameraId)) {
            lsLogUtil.instance().e("lsVideoCameraManager", "check camera failed, cameraId is " + cameraId);
            if (cameraId == 1) {
                lsLogUtil.instance().e("lsVideoCameraManager", "check camera failed, change cameraId to 0");
                if (VideoCameraManager.videoCallback != null) {
                    VideoCameraManager.videoCallback.onVideoError(-11);
                }
                cameraId = 0;
            }
        }
        Camera.getCameraInfo(cameraId, cameraInfo);
        int degrees = 0;
        // Only the three non-zero rotations change degrees. ROTATION_0 and any other value count
        // as 0.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        // Front cameras are mirrored, so their rotation is compensated the other way.
        int orientation = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 360 - (cameraInfo.orientation + degrees) % 360 : cameraInfo.orientation - degrees + 360) % 360;
        // With no camera the computed value is returned without being applied, so -1 can only come
        // from a failed setDisplayOrientation.
        if (camera != null) {
            try {
                camera.setDisplayOrientation(orientation);
            }
            catch (Exception ex) {
                lsLogUtil.instance().e("lsVideoCameraManager", "an error occured while setDisplayOrientation, e is ", ex);
                orientation = -1;
            }
        }
        return orientation;
    }

    /**
     * Converts one preview frame and sends it down the native or hardware path that matches
     * screenOrientation and cameraId, then advances frameCount. It is synchronized on this, so
     * frames and any other synchronized caller do not overlap. It runs once for each kept frame
     * from onPreviewFrame.
     */
    private void encodeFrame(final byte[] frame) {
        synchronized (this) {
            // Allocated once. At a 640x480 encode size, encodeBuffer gets 460800 bytes, swapBuffer
            // gets 153600 bytes, and the codec is set up with the current bitrate.
            if (this.hardwareEncode && this.encodeBuffer == null) {
                this.encodeBuffer = new byte[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2];
                this.swapBuffer = new byte[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 2];
                (this.mediaCodec = new lsVideoMediaCodec()).initEncoder(VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, this.bitrate);
            }
            // onResumeEncode fires for every frame, before any conversion.
            if (VideoCameraManager.videoCallback != null) {
                VideoCameraManager.videoCallback.onResumeEncode();
            }
            lsLogUtil.instance().i("lsVideoCameraManager", "in java onResumeVideoEncodeKeyProcess 1 ", true);
            int result;
            // This first chain handles only screenOrientation 1, with camera 0 or 1. The capture
            // mode numbers go to the native side as they stand.
            if (VideoCameraManager.screenOrientation == 1 && VideoCameraManager.cameraId == 0) {
                int captureMode;
                // An exact Build.MODEL match for one device model selects a different mode value;
                // every other model uses 0.
                if ("Nexus 5X".equals(Build.MODEL)) {
                    captureMode = 4;
                }
                else {
                    captureMode = 0;
                }
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoCapture CameraOrientationLandscape backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + captureMode + " videoMirror: " + this.videoMirror);
                }
                // In the software path, native VideoCapture gets the whole preview frame, with
                // previewWidth as both stride and width, and its return code becomes result.
                if (!this.hardwareEncode) {
                    result = lsMediaNative.VideoCapture(frame, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, captureMode, VideoCameraManager.frameCount, this.videoMirror);
                }
                else {
                    // Convert NV21 to I420: split the interleaved VU plane into separate U and V planes.
                    System.arraycopy(frame, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight, this.swapBuffer, 0, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 2);
                    // Each pass moves one U and one V byte. With chroma bytes V0 U0 V1 U1, the U
                    // plane becomes U0 U1 and the V plane V0 V1. At 640x480 the loop runs 76800
                    // times, and frame must hold at least 460800 bytes or the writes go out of
                    // bounds.
                    int i = 0;
                    while (i < VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4) {
                        frame[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight + i] = this.swapBuffer[i * 2 + 1];
                        frame[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4 + i] = this.swapBuffer[i * 2];
                        ++i;
                    }
                    // The encoded byte count returned here is passed straight to the packetizer
                    // with the output buffer. This path always leaves result at 0, so encoder results
                    // are never reported through onVideoError.
                    final int encodedLength = this.mediaCodec.EncodeMediaCODECVideoEncoder(VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, frame, this.encodeBuffer);
                    // encodeBuffer is reused for every frame, so its contents are overwritten by
                    // the next encode.
                    lsMediaNative.VideoDataPacket(this.encodeBuffer, encodedLength);
                    result = 0;
                }
            }
            else if (VideoCameraManager.screenOrientation == 1 && VideoCameraManager.cameraId == 1) {
                int captureMode;
                // The front camera uses a substring match on Build.MODEL, unlike the exact match
                // for the back camera.
                if (Build.MODEL.contains("Nexus 6")) {
                    captureMode = 5;
                }
                else {
                    captureMode = 1;
                }
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoCapture CameraOrientationLandscape frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + captureMode + " videoMirror: " + this.videoMirror);
                }
                if (!this.hardwareEncode) {
                    result = lsMediaNative.VideoCapture(frame, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, captureMode, VideoCameraManager.frameCount, this.videoMirror);
                }
                else {
                    // Same chroma split and codec call as the back-camera branch.
                    System.arraycopy(frame, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight, this.swapBuffer, 0, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 2);
                    int i = 0;
                    while (i < VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4) {
                        frame[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight + i] = this.swapBuffer[i * 2 + 1];
                        frame[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4 + i] = this.swapBuffer[i * 2];
                        ++i;
                    }
                    final int encodedLength = this.mediaCodec.EncodeMediaCODECVideoEncoder(VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, frame, this.encodeBuffer);
                    lsMediaNative.VideoDataPacket(this.encodeBuffer, encodedLength);
                    result = 0;
                }
            }
            else {
                // For orientations other than 1, result starts at 0 here. The chain below then sets
                // result for orientations 3, 0 and 2.
                result = 0;
            }
            // This chain is separate from the one above. Orientation 1 matches none of its
            // branches, so the result set above is kept.
            if (VideoCameraManager.screenOrientation == 3 && VideoCameraManager.cameraId == 0) {
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoCapture CameraOrientationLandscapeLeftSideRight backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + 4 + " videoMirror: " + this.videoMirror);
                }
                // For orientation 3 with the back camera, the hardware path does the same split
                // and encode as above, and result keeps the 0 from the else branch.
                if (this.hardwareEncode) {
                    System.arraycopy(frame, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight, this.swapBuffer, 0, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 2);
                    int i = 0;
                    while (i < VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4) {
                        frame[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight + i] = this.swapBuffer[i * 2 + 1];
                        frame[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4 + i] = this.swapBuffer[i * 2];
                        ++i;
                    }
                    final int encodedLength = this.mediaCodec.EncodeMediaCODECVideoEncoder(VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, frame, this.encodeBuffer);
                    lsMediaNative.VideoDataPacket(this.encodeBuffer, encodedLength);
                }
                else {
                    result = lsMediaNative.VideoCapture(frame, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, 4, VideoCameraManager.frameCount, this.videoMirror);
                }
            }
            else if (VideoCameraManager.screenOrientation == 3 && VideoCameraManager.cameraId == 1) {
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationLandscapeLeftSideRight frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + 5 + " videoMirror: " + this.videoMirror);
                }
                result = lsMediaNative.VideoCapture(frame, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, 5, VideoCameraManager.frameCount, this.videoMirror);
            }
            else if (VideoCameraManager.screenOrientation == 0 && VideoCameraManager.cameraId == 0) {
                int captureMode;
                if ("Nexus 5X".equals(Build.MODEL)) {
                    captureMode = 6;
                }
                else {
                    captureMode = 2;
                }
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortrait backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + captureMode + " videoMirror: " + this.videoMirror);
                }
                result = lsMediaNative.VideoCapture(frame, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, captureMode, VideoCameraManager.frameCount, this.videoMirror);
            }
            else if (VideoCameraManager.screenOrientation == 0 && VideoCameraManager.cameraId == 1) {
                int captureMode;
                if (Build.MODEL.contains("Nexus 6")) {
                    captureMode = 7;
                }
                else {
                    captureMode = 3;
                }
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortrait frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + captureMode + " videoMirror: " + this.videoMirror);
                }
                result = lsMediaNative.VideoCapture(frame, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, captureMode, VideoCameraManager.frameCount, this.videoMirror);
            }
            else if (VideoCameraManager.screenOrientation == 2 && VideoCameraManager.cameraId == 0) {
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortraitUpSideDown backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + 6 + " videoMirror: " + this.videoMirror);
                }
                result = lsMediaNative.VideoCapture(frame, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, 6, VideoCameraManager.frameCount, this.videoMirror);
            }
            else if (VideoCameraManager.screenOrientation == 2 && VideoCameraManager.cameraId == 1) {
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortraitUpSideDown frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + 7 + " videoMirror: " + this.videoMirror);
                }
                result = lsMediaNative.VideoCapture(frame, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, 7, VideoCameraManager.frameCount, this.videoMirror);
            }
            // Incremented for every frame, failed ones too, so the next onPreviewFrame no longer
            // sees 0 and does not initialise again.
            ++VideoCameraManager.frameCount;
            if (VideoCameraManager.videoCallback != null) {
                VideoCameraManager.videoCallback.onFrameCount(VideoCameraManager.frameCount);
            }
            if (this.logFirstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess ret: " + result);
                this.logFirstFrame = false;
            }
            // A non-zero return code from native VideoCapture is passed on unchanged as the error
            // code.
            if (result != 0 && VideoCameraManager.videoCallback != null) {
                VideoCameraManager.videoCallback.onVideoError(result);
            }
        }
    }

    /**
     * Each getCameraInfo call overwrites cameraInfo, which ends up holding the last id visited;
     * computeDisplayOrientation reads it again for the chosen id.
     */
    private boolean hasCamera(final Camera.CameraInfo cameraInfo, final int cameraId) {
        // getCameraInfo fills cameraInfo for each id it passes. The method returns true only for 0
        // <= cameraId < numberOfCameras.
        for (int i = 0; i < this.numberOfCameras; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (i == cameraId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only IOException is caught and turned into false, which makes setup skip startCameraPreview.
     * Other exceptions reach the outer catch in setupCameraAndStartPreview.
     */
    private boolean bindPreviewDisplay(final SurfaceHolder surfaceHolder) {
        try {
            lsLogUtil.instance().i("lsVideoCameraManager", "camera setPreviewDisplay");
            this.camera.setPreviewDisplay(surfaceHolder);
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static int getCameraId() {
        return VideoCameraManager.cameraId;
    }

    public static void initVideoPreprocess() {
        lsMediaNative.InitVideoPreprocess();
    }

    /**
     * Camera.reconnect is attempted only while cameraLocked is set. The flag is cleared whether or
     * not it succeeds, and a failure is only logged.
     */
    private void reconnectCamera() {
        if (this.cameraLocked) {
            try {
                this.camera.reconnect();
                lsLogUtil.instance().i("lsVideoCameraManager", "lock camera success");
            }
            catch (Exception e) {
                lsLogUtil.instance().e("lsVideoCameraManager", "lock camera failed", e);
            }
            this.cameraLocked = false;
        }
    }

    /**
     * Closes the current camera and opens the next id. The order is: reconnect if locked, stop
     * preview, release, quit the old looper, advance the id, then start a new camera thread
     * through openCamera. It returns the new id, even if that open failed.
     */
    private int reopenCamera() {
        lsLogUtil.instance().i("lsVideoCameraManager", "reOpenCamera");
        this.reconnectCamera();
        if (this.previewStarted) {
            this.stopCameraPreview();
        }
        try {
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
                this.cameraLooper.quit();
                this.cameraReleased = true;
            }
        }
        catch (Exception ex) {
            lsLogUtil.instance().e("lsVideoCameraManager", "switch camera fail:", ex);
            ex.printStackTrace();
        }
        this.cameraLocked = false;
        // With two cameras, id 0 becomes 1 and 1 becomes 0. A count of 0 would throw
        // ArithmeticException, and switchCamera only calls this method when there are at least two
        // cameras.
        VideoCameraManager.cameraId = (VideoCameraManager.cameraId + 1) % this.numberOfCameras;
        this.openCamera();
        return VideoCameraManager.cameraId;
    }

    /**
     * Builds lsAreaFocus once focusSurfaceView is set, then caches it. Before that it returns
     * null, and openCamera then skips setCamera.
     */
    final lsAreaFocus getAreaFocus() {
        if (this.areaFocus == null) {
            final SurfaceView view = this.focusSurfaceView;
            if (view != null) {
                this.areaFocus = new lsAreaFocus(view);
            }
        }
        return this.areaFocus;
    }

    /**
     * Configures the open camera and starts preview. With no camera, or a failed orientation, it
     * opens a camera or reports an error and returns without configuring. Otherwise it picks the
     * preview size, with 640x480 as fallback, NV21, autofocus, the nearest supported frame rate
     * and flash off. It applies the parameters, starts preview on the path chosen by
     * hardwareEncode and useFilter, and starts autofocus.
     */
    public final void setupCameraAndStartPreview(int width, int height, final int displayRotation, final int frameRateSetting) {
        lsLogUtil.instance().i("lsVideoCameraManager", "setupCameraAndStartPreview width: " + width + " height: " + height + " displayRotation: " + displayRotation + " framerate: " + frameRateSetting);
        // The SurfaceHolder path needs cameraView; the hardware path previews to surfaceTexture
        // and does not.
        if (!this.hardwareEncode && this.cameraView == null) {
            lsLogUtil.instance().e("lsVideoCameraManager", "setupCameraAndStartPreview error : mCameraView == null");
            return;
        }
        SurfaceHolder holder = null;
        if (!this.hardwareEncode) {
            holder = this.cameraView.getHolder();
        }
        // With the filter on, a running preview is kept rather than stopped before reconfiguring.
        if (!this.useFilter && this.previewStarted) {
            this.stopCameraPreview();
        }
        // This runs before the null check, so with no camera it only computes the value without
        // applying it.
        this.displayOrientation = this.computeDisplayOrientation(VideoCameraManager.cameraId, this.camera, displayRotation);
        try {
            // With no camera, the method only opens one if it is marked released and then returns
            // without configuring it, so the caller must call again once it is open. A -1
            // orientation reports onPreviewError instead.
            if (this.camera == null || this.displayOrientation == -1) {
                if (this.displayOrientation != -1) {
                    if (this.cameraReleased) {
                        this.openCamera();
                    }
                }
                else if (VideoCameraManager.videoCallback != null) {
                    VideoCameraManager.videoCallback.onPreviewError();
                }
                return;
            }
            final Camera.Parameters parameters = this.camera.getParameters();
            this.frameRateSetting = frameRateSetting;
            // Only an exact width and height match is accepted. The loop keeps scanning after a
            // match, and a duplicate entry only sets the same values again.
            final List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            if (supportedPreviewSizes != null) {
                if (supportedPreviewSizes.size() != 0) {
                    for (final Camera.Size size : supportedPreviewSizes) {
                        if (width == size.width && height == size.height) {
                            this.previewWidth = size.width;
                            width = size.width;
                            this.previewHeight = size.height;
                            height = size.height;
                            this.sizeMatched = true;
                        }
                    }
                }
            }
            // No exact match, for example a request of 1280x720 on a camera that does not list it,
            // reports -10 and falls back to 640x480 for both the parameters and
            // previewWidth/previewHeight.
            if (!this.sizeMatched) {
                lsLogUtil.instance().e("lsVideoCameraManager", "Not Support Set Camera Preview Size so use default: 640*480");
                if (VideoCameraManager.videoCallback != null) {
                    VideoCameraManager.videoCallback.onVideoError(-10);
                }
                width = 640;
                height = 480;
                this.previewWidth = 640;
                this.previewHeight = 480;
            }
            this.sizeMatched = false;
            parameters.setPreviewSize(width, height);
            // NV21 is the layout the chroma reordering in encodeFrame expects.
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.getPreferredPreviewSizeForVideo();
            final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            this.focusSupported = false;
            if (supportedFocusModes != null) {
                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    this.focusSupported = true;
                    lsLogUtil.instance().i("lsVideoCameraManager", "supported autofocus");
                }
                else {
                    lsLogUtil.instance().w("lsVideoCameraManager", "not supported autofocus");
                }
            }
            // Each requested rate tries itself first, then other common rates in a fixed order: 30
            // tries 25, 20, 15; 25 tries 30, 20, 15; 20 tries 30, 25, 15; 15 tries 20, 30; 10
            // tries 15, 20, 30. A request of 30 with supported [15, 24] ends at 15. With no match,
            // or any other request, the camera keeps its current rate.
            final List<Integer> supportedPreviewFrameRates = this.camera.getParameters().getSupportedPreviewFrameRates();
            if (frameRateSetting == 30) {
                if (supportedPreviewFrameRates.contains(30)) {
                    parameters.setPreviewFrameRate(30);
                }
                else if (supportedPreviewFrameRates.contains(25)) {
                    parameters.setPreviewFrameRate(25);
                }
                else if (supportedPreviewFrameRates.contains(20)) {
                    parameters.setPreviewFrameRate(20);
                }
                else if (supportedPreviewFrameRates.contains(15)) {
                    parameters.setPreviewFrameRate(15);
                }
            }
            if (frameRateSetting == 25) {
                if (supportedPreviewFrameRates.contains(25)) {
                    parameters.setPreviewFrameRate(25);
                }
                else if (supportedPreviewFrameRates.contains(30)) {
                    parameters.setPreviewFrameRate(30);
                }
                else if (supportedPreviewFrameRates.contains(20)) {
                    parameters.setPreviewFrameRate(20);
                }
                else if (supportedPreviewFrameRates.contains(15)) {
                    parameters.setPreviewFrameRate(15);
                }
            }
            if (frameRateSetting == 20) {
                if (supportedPreviewFrameRates.contains(20)) {
                    parameters.setPreviewFrameRate(20);
                }
                else if (supportedPreviewFrameRates.contains(30)) {
                    parameters.setPreviewFrameRate(30);
                }
                else if (supportedPreviewFrameRates.contains(25)) {
                    parameters.setPreviewFrameRate(25);
                }
                else if (supportedPreviewFrameRates.contains(15)) {
                    parameters.setPreviewFrameRate(15);
                }
            }
            else if (frameRateSetting == 15) {
                if (supportedPreviewFrameRates.contains(15)) {
                    parameters.setPreviewFrameRate(15);
                }
                else if (supportedPreviewFrameRates.contains(20)) {
                    parameters.setPreviewFrameRate(20);
                }
                else if (supportedPreviewFrameRates.contains(30)) {
                    parameters.setPreviewFrameRate(30);
                }
            }
            else if (frameRateSetting == 10) {
                if (supportedPreviewFrameRates.contains(10)) {
                    parameters.setPreviewFrameRate(10);
                }
                else if (supportedPreviewFrameRates.contains(15)) {
                    parameters.setPreviewFrameRate(15);
                }
                else if (supportedPreviewFrameRates.contains(20)) {
                    parameters.setPreviewFrameRate(20);
                }
                else if (supportedPreviewFrameRates.contains(30)) {
                    parameters.setPreviewFrameRate(30);
                }
            }
            final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes != null) {
                // Torch support is only detected here; flash is set to off and torch is not turned
                // on.
                if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    lsLogUtil.instance().i("lsVideoCameraManager", "supported torchflash");
                }
                else {
                    lsLogUtil.instance().w("lsVideoCameraManager", "not supported torchflash");
                }
            }
            // A failed setRecordingHint or setParameters is logged only, and the method still goes
            // on to start preview with whatever settings the camera kept.
            try {
                parameters.setRecordingHint(true);
                this.camera.setParameters(parameters);
            }
            catch (Exception ex) {
                lsLogUtil.instance().e("lsVideoCameraManager", "Camera setParameters Fail:", ex);
                ex.printStackTrace();
            }
            lsLogUtil.instance().i("lsVideoCameraManager", "setupCameraAndStartPreview  mHardWareEncEnable: " + this.hardwareEncode + " mUseFilter: " + this.useFilter);
            // Preview starts only for software without filter, through the SurfaceHolder, or
            // hardware with filter once surfaceTexInit is set. With the default flags, both true,
            // nothing starts until the texture is ready, and the call has to be repeated after
            // that.
            if (!this.hardwareEncode && !this.useFilter) {
                if (this.bindPreviewDisplay(holder)) {
                    this.startCameraPreview(false);
                }
            }
            else if (this.hardwareEncode && this.useFilter) {
                lsLogUtil.instance().i("lsVideoCameraManager", "setupCameraAndStartPreview  mSurfaceTexInit: " + this.surfaceTexInit);
                if (this.surfaceTexInit) {
                    this.startCameraPreview(true);
                }
            }
            // Autofocus is requested only when preview is actually running and FOCUS_MODE_AUTO was
            // available.
            if (this.previewStarted && this.focusSupported) {
                try {
                    this.camera.autoFocus(this.autoFocusCallback);
                }
                catch (Exception ex) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Camera Focus Fail:", ex);
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            lsLogUtil.instance().e("lsVideoCameraManager", "Setup Camera And Start Preview Fail:", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Only stored here; stopCameraPreview clears it.
     */
    public final void setVideoCallback(final StreamListener dataCallback) {
        lsLogUtil.instance().i("lsVideoCameraManager", "setVideoCallback ");
        this.dataCallback = dataCallback;
    }

    /**
     * Starts preview on the open camera. With true it targets surfaceTexture; with false it
     * registers this object so that onPreviewFrame gets frames. Once preview is running it arms
     * the shake detector when sensorEnabled is set.
     */
    public final void startCameraPreview(final boolean mediaCodecOn) {
        lsLogUtil.instance().i("lsVideoCameraManager", "startCameraPreview mediaCODECon: " + mediaCodecOn + " isPreviewStarted: " + this.previewStarted + "mCamera: " + this.camera);
        // Does nothing while preview already runs or no camera is open, so repeated calls never
        // start preview twice.
        if (!this.previewStarted && this.camera != null) {
            try {
                if (mediaCodecOn) {
                    this.camera.setPreviewTexture(this.surfaceTexture);
                    lsLogUtil.instance().i("lsVideoCameraManager", "mCamera.setPreviewTexture");
                }
                else {
                    // Only this branch registers onPreviewFrame; the texture branch sets no
                    // preview callback here.
                    this.camera.setPreviewCallback(this);
                }
                this.camera.startPreview();
                lsLogUtil.instance().i("lsVideoCameraManager", "mCamera.startPreview()");
                this.previewStarted = true;
                if (this.shakeDetector != null && this.sensorEnabled) {
                    final ShakeDetector detector = this.shakeDetector;
                    detector.reset();
                    detector.listening = true;
                    // The shake listener is registered only while preview runs and sensorEnabled is set.
                    detector.sensorManager.registerListener(detector, detector.sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            catch (Exception ex) {
                // On failure the camera is released and set to null, its thread ends, -6 is
                // reported, and previewStarted stays false; the next setup opens it again.
                try {
                    ex.printStackTrace();
                    this.camera.release();
                    this.camera = null;
                    this.cameraReleased = true;
                    this.cameraLooper.quit();
                    if (VideoCameraManager.videoCallback != null) {
                        VideoCameraManager.videoCallback.onVideoError(-6);
                    }
                }
                catch (Exception releaseEx) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Start Camera Preview Fail:", releaseEx);
                    releaseEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the camera for the static cameraId on a fresh thread and blocks until the attempt has
     * finished. On success camera, areaFocus's camera and the error callback are set and
     * cameraReleased becomes false. On failure the camera stays null and onPreviewError fires.
     */
    public final void openCamera() {
        final Semaphore semaphore = new Semaphore(0);
        // Holds the open exception. The caller is only unblocked and learns of a failure through
        // onPreviewError and camera staying null.
        final RuntimeException[] failure = { null };
        // The camera is opened on its own looper thread so its callbacks are not delivered on the caller's thread.
        (this.cameraThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                Looper.prepare();
                VideoCameraManager.this.cameraLooper = Looper.myLooper();
                try {
                    VideoCameraManager.this.camera = Camera.open(VideoCameraManager.cameraId);
                    // getAreaFocus creates lsAreaFocus here if focusSurfaceView is already set.
                    VideoCameraManager.this.getAreaFocus();
                    if (VideoCameraManager.this.areaFocus != null) {
                        VideoCameraManager.this.areaFocus.setCamera(VideoCameraManager.this.camera);
                    }
                    // Cleared before onCameraStart, so the listener sees the camera as open.
                    VideoCameraManager.this.cameraReleased = false;
                    if (VideoCameraManager.videoCallback != null) {
                        VideoCameraManager.videoCallback.onCameraStart();
                    }
                    VideoCameraManager.this.camera.setErrorCallback(VideoCameraManager.this.errorCallback);
                }
                catch (RuntimeException ex) {
                    if (VideoCameraManager.videoCallback != null) {
                        VideoCameraManager.videoCallback.onPreviewError();
                    }
                    lsLogUtil.instance().e("lsVideoCameraManager", "open camera failed: ", ex);
                    failure[0] = ex;
                    // No camera to release later, so the loop below ends at once.
                    Looper.myLooper().quit();
                }
                finally {
                    // The release happens in finally, so the caller is unblocked even when the
                    // open fails. Looper.loop then keeps the thread alive until
                    // cameraLooper.quit() is called in releaseCamera or reopenCamera, or at once
                    // after a failed open.
                    semaphore.release();
                    Looper.loop();
                }
            }
        })).start();
        // Waits without responding to interrupts until the thread has tried to open the camera, so
        // on return camera is set or the failure has been reported.
        semaphore.acquireUninterruptibly();
    }

    /**
     * Detaches and releases the camera, quits its looper and interrupts its thread, then marks the
     * camera released. With no camera it only clears sharedBuffer. Exceptions are logged, and the
     * fields set before the exception keep their new values.
     */
    public final void releaseCamera() {
        try {
            lsLogUtil.instance().i("lsVideoCameraManager", "releaseCamera" + VideoCameraManager.cameraId);
            if (VideoCameraManager.sharedBuffer != null) {
                VideoCameraManager.sharedBuffer = null;
            }
            if (this.camera != null) {
                this.reconnectCamera();
                // Callbacks are removed before stopPreview and release, so no error or frame
                // callback reaches this object for a released camera.
                this.camera.setErrorCallback(null);
                this.camera.setPreviewCallback(null);
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
                this.cameraLocked = false;
                // Quitting the looper ends Looper.loop in the camera thread; the interrupt below
                // is sent as well.
                this.cameraLooper.quit();
                this.cameraReleased = true;
                if (!this.cameraThread.isInterrupted()) {
                    try {
                        this.cameraThread.interrupt();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                lsLogUtil.instance().i("lsVideoCameraManager", "release camera success");
            }
        }
        catch (Exception ex) {
            lsLogUtil.instance().e("lsVideoCameraManager", "release camera fail", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Gives InitVideo a fresh 100-byte header array, -1 for every offset, length and timestamp
     * field, and hardwareFlag false. onPreviewFrame calls it only when headerBuffer is null.
     */
    final void resetEncodeState() {
        this.headerBuffer = ByteBuffer.allocate(100).array();
        this.timestampBase = -1;
        this.timestampScale = -1;
        this.hardwareFlag = false;
        this.bufferOffset = -1;
        this.bufferLength = -1;
    }

    /**
     * When the camera supports zoom, maxZoom is refreshed from getMaxZoom in both branches. With
     * no camera, no zoom support or an exception, the cached value is returned, which is 0 until a
     * read succeeds.
     */
    public final int getMaxZoom() {
        try {
            if (this.camera != null) {
                final Camera.Parameters parameters = this.camera.getParameters();
                if (parameters.isZoomSupported() && parameters.isSmoothZoomSupported()) {
                    this.maxZoom = parameters.getMaxZoom();
                }
                else if (parameters.isZoomSupported()) {
                    this.maxZoom = parameters.getMaxZoom();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.maxZoom;
    }

    /**
     * Needs more than one camera; with fewer it does nothing, not even the callback. It moves to
     * the next id through reopenCamera and then reports the new id through onCameraSwitched.
     */
    public final void switchCamera() {
        boolean canSwitch = false;
        if (this.numberOfCameras > 1) {
            canSwitch = true;
        }
        if (canSwitch) {
            this.reopenCamera();
            // Only the software path is reconfigured right away, with the previous preview size,
            // the current rotation and the stored frame rate. The hardware path waits for the
            // caller's next setup call.
            if (!this.hardwareEncode) {
                final int rotation = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                this.setupCameraAndStartPreview(this.previewWidth, this.previewHeight, rotation, this.frameRateSetting);
            }
            if (VideoCameraManager.videoCallback != null) {
                VideoCameraManager.videoCallback.onCameraSwitched(VideoCameraManager.cameraId);
            }
        }
    }

    /**
     * Drops dataCallback first and then, if preview runs on an open camera, clears previewStarted,
     * stops shake listening and removes the error callback. Failures are logged.
     */
    public final void stopCameraPreview() {
        try {
            if (this.dataCallback != null) {
                lsLogUtil.instance().i("lsVideoCameraManager", "release mVideoCallback");
                this.dataCallback = null;
            }
            lsLogUtil.instance().i("lsVideoCameraManager", "stopCameraPreview");
            if (this.previewStarted && this.camera != null) {
                this.previewStarted = false;
                this.stopSensorListening();
                this.camera.setErrorCallback(null);
                // With the filter on and hardware off, the preview callback stays set and preview
                // keeps running; only the flags and the error callback change.
                if (!this.useFilter || this.hardwareEncode) {
                    this.camera.setPreviewCallback(null);
                    this.camera.stopPreview();
                }
            }
        }
        catch (Exception ex) {
            lsLogUtil.instance().e("lsVideoCameraManager", "Stop Camera Preview Fail:", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Unregisters the shake sensor only when sensorEnabled is set, matching the condition under
     * which startCameraPreview registered it.
     */
    public final void stopSensorListening() {
        final ShakeDetector detector = this.shakeDetector;
        if (detector != null && this.sensorEnabled) {
            detector.sensorManager.unregisterListener(detector, detector.sensor);
            detector.listening = false;
        }
    }

    /**
     * Preview callback entry point, called on the camera's looper thread. It measures the incoming
     * rate and decides whether to drop the frame. A kept frame gets its encode rate measured, and
     * the first kept frame (frameCount 0) initialises native video. Every kept frame then goes to
     * encodeFrame.
     */
    @Override
    public final void onPreviewFrame(final byte[] lastFrame, final Camera camera) {
        lsLogUtil.instance().i("lsVideoCameraManager", "in dealYUVData, mStartSend is " + this.startSend, true);
        if (this.startSend) {
            this.lastFrame = lastFrame;
            final long currentTimeMillis = System.currentTimeMillis();
            ++this.framesSinceSample;
            final long lastFpsTime = this.lastFpsTime;
            int initVideo = 0;
            if (currentTimeMillis - lastFpsTime >= 1000L) {
                // Integer rate over the elapsed window: 31 frames in 1033 ms gives 31000 / 1033 =
                // 30.
                this.previewFps = (int)(this.framesSinceSample * 1000 / (currentTimeMillis - lastFpsTime));
                this.lastFpsTime = currentTimeMillis;
                this.framesSinceSample = 0;
            }
            final int targetRate = this.frameRate;
            // previewFps is already an int, so adding 0.5 and truncating leaves the same value.
            final int roundedFps = (int)(this.previewFps + 0.5);
            // Decide whether this frame is dropped to bring the camera rate down to the target frame rate.
            boolean drop;
            // A target rate of 0 drops every frame. Otherwise drop stays false, so every frame is
            // kept, until the measured preview rate is above the target.
            if (targetRate != 0) {
                drop = false;
                if (roundedFps > targetRate) {
                    int excess = this.dropBudget + (roundedFps - targetRate);
                    // A negative budget left by the interval branch can push excess below zero;
                    // then both are reset to 0.
                    if (excess < 0) {
                        this.dropBudget = 0;
                        excess = 0;
                    }
                    // Heavy dropping, when excess is at least half the measured rate: drop excess
                    // / targetRate frames, then keep one, and carry the remainder in dropBudget.
                    // At 30 fps and target 15, excess 15 gives perFrame 1, so frames alternate
                    // drop and keep, 15 fps.
                    if (excess == 0 || excess * 2 >= roundedFps) {
                        this.holdCount = 0;
                        final int perFrame = excess / targetRate;
                        if (this.skipCounter < perFrame) {
                            drop = true;
                            ++this.skipCounter;
                        }
                        else {
                            this.dropBudget = excess % targetRate;
                            drop = false;
                            this.skipCounter = 0;
                        }
                    }
                    else if (this.skipCounter != 0) {
                        // Entered after the heavy branch with skips still counted: this one frame
                        // is dropped and the counter cleared.
                        this.skipCounter = 0;
                        drop = true;
                    }
                    else {
                        // Light dropping keeps interval frames and then drops one. At 30 fps and
                        // target 25, excess 5 gives interval 6, so after the first cycle one frame
                        // in six is dropped, leaving 25 fps.
                        final int interval = roundedFps / excess;
                        final int holdCount = this.holdCount;
                        if (holdCount >= interval) {
                            drop = true;
                            // The remainder lowers the next excess. At 30 fps with excess 8: -(30
                            // % 8) / 3 = -6 / 3 = -2, so the next frame computes excess 6.
                            this.dropBudget = -(roundedFps % excess) / 3;
                            this.holdCount = 1;
                        }
                        else {
                            this.holdCount = holdCount + 1;
                        }
                    }
                }
            }
            else {
                drop = true;
            }
            // Only kept frames count toward encodeFps and reach the encoder.
            if (!drop) {
                final long keptFrameTime = System.currentTimeMillis();
                ++this.framesThisSecond;
                final long lastEncodeTime = this.lastEncodeTime;
                if (keptFrameTime - lastEncodeTime >= 1000L) {
                    this.encodeFps = (int)(this.framesThisSecond * 1000 / (keptFrameTime - lastEncodeTime));
                    this.lastEncodeTime = keptFrameTime;
                    this.framesThisSecond = 0;
                }
                // The first kept frame after frameCount is 0 sets up the native side; later frames
                // only add to the timing totals.
                if (VideoCameraManager.frameCount == 0) {
                    if (this.headerBuffer == null) {
                        this.resetEncodeState();
                    }
                    this.lastEncodeTick = System.currentTimeMillis();
                    final int orientation = VideoCameraManager.screenOrientation;
                    // Portrait orientations (0, 2) pass the encode size as height then width, with
                    // mode 0. Landscape (1, 3) passes width then height, with mode 1.
                    if (orientation != 1 && orientation != 3) {
                        if (orientation == 0 || orientation == 2) {
                            lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  width: " + this.previewWidth + " height: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeHeight + " encodeHeight: " + VideoCameraManager.encodeWidth + " bitrate: " + this.bitrate + " framerate: " + this.frameRate + " videoPosition: OrientationPortrait");
                            initVideo = lsMediaNative.InitVideo(this.previewWidth, this.previewHeight, VideoCameraManager.encodeHeight, VideoCameraManager.encodeWidth, this.bitrate, this.frameRate, 0, this.videoMirror, this.hardwareFlag, this.headerBuffer, this.bufferOffset, this.bufferLength, this.timestampBase, this.timestampScale, false, this.hardwareEncode);
                            lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  ret: " + initVideo);
                            if (VideoCameraManager.videoCallback != null) {
                                VideoCameraManager.videoCallback.onVideoInitialized();
                            }
                        }
                    }
                    else {
                        lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  width: " + this.previewWidth + " height: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " bitrate: " + this.bitrate + " framerate: " + this.frameRate + " videoPosition: OrientationLandscape");
                        initVideo = lsMediaNative.InitVideo(this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, this.bitrate, this.frameRate, 1, this.videoMirror, this.hardwareFlag, this.headerBuffer, this.bufferOffset, this.bufferLength, this.timestampBase, this.timestampScale, false, this.hardwareEncode);
                        lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  ret: " + initVideo);
                        if (VideoCameraManager.videoCallback != null) {
                            VideoCameraManager.videoCallback.onVideoInitialized();
                        }
                    }
                    // Native init codes map to listener errors: -2 to -7, -3 to -8, -4 to -9, any
                    // other non-zero code to -5.
                    if (initVideo == -2) {
                        if (VideoCameraManager.videoCallback != null) {
                            VideoCameraManager.videoCallback.onVideoError(-7);
                        }
                    }
                    else if (initVideo == -3) {
                        if (VideoCameraManager.videoCallback != null) {
                            VideoCameraManager.videoCallback.onVideoError(-8);
                        }
                    }
                    else if (initVideo == -4) {
                        if (VideoCameraManager.videoCallback != null) {
                            VideoCameraManager.videoCallback.onVideoError(-9);
                        }
                    }
                    else if (initVideo != 0) {
                        if (VideoCameraManager.videoCallback != null) {
                            VideoCameraManager.videoCallback.onVideoError(-5);
                        }
                    }
                }
                else {
                    // Adds the gap since the previous kept frame. Frames kept at 1000, 1033 and
                    // 1066 ms give totalEncodeTime 66 and encodedCount 2.
                    this.encodeStartTime = System.currentTimeMillis();
                    this.totalEncodeTime += (int)(this.encodeStartTime - this.lastEncodeTick);
                    ++this.encodedCount;
                    this.lastEncodeTick = this.encodeStartTime;
                }
                // Also runs for the first frame right after InitVideo, whatever InitVideo
                // returned.
                this.encodeFrame(lastFrame);
            }
        }
    }

    /**
     * Zoom change notifications are ignored; currentZoom is not updated here.
     */
    @Override
    public final void onZoomChange(final int zoomValue, final boolean stopped, final Camera camera) {
    }
}
