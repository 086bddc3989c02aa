package com.netease.LSMediaRecord;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.util.Collections;

/**
 * Focus areas for the camera behind a SurfaceView: a touch on the view focuses the camera on that
 * spot, where the camera offers focus areas.
 */
final class lsAreaFocus implements View.OnTouchListener {
    /** Half the side of the focus square, in the camera's -1000..1000 area space. */
    private static final int HALF_SIDE = 100;

    private volatile Camera camera;

    lsAreaFocus(SurfaceView view) {
        view.setOnTouchListener(this);
    }

    void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Camera camera = this.camera;
        if (camera == null || event.getAction() != MotionEvent.ACTION_DOWN
                || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        int x = (int) (event.getX() * 2000 / view.getWidth()) - 1000;
        int y = (int) (event.getY() * 2000 / view.getHeight()) - 1000;
        Rect area = new Rect(clamp(x - HALF_SIDE), clamp(y - HALF_SIDE), clamp(x + HALF_SIDE), clamp(y + HALF_SIDE));
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
                camera.setParameters(parameters);
            }
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            lsLogUtil.instance().e("lsAreaFocus", "focus on area failed", e);
        }
        return true;
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
