package com.netease.LSMediaRecord;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * The camera view's surface callback: once the SurfaceView's surface exists, opens the camera and
 * starts its preview there, telling the preview listener how it went; stops the preview when the
 * surface goes.
 */
final class CameraSurface implements SurfaceHolder.Callback {
    private final VideoCameraManager capturer;
    private final PreviewEventListener listener;
    private final int width;
    private final int height;
    private final int frameRate;

    CameraSurface(VideoCameraManager capturer, PreviewEventListener listener, int width, int height, int frameRate) {
        this.capturer = capturer;
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        listener.onPreviewStart();
        int rotation = ((WindowManager) capturer.context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Without a camera, the first call only opens it; the second sets it up and starts the preview.
        capturer.setupCameraAndStartPreview(width, height, rotation, frameRate);
        if (!capturer.previewStarted) {
            capturer.setupCameraAndStartPreview(width, height, rotation, frameRate);
        }
        if (capturer.previewStarted) {
            listener.onPreviewFinished();
        } else {
            listener.onPreviewError();
        }
        listener.onPreviewStop();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        capturer.stopCameraPreview();
    }
}
