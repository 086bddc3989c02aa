package com.netease.LSMediaFilter.view;

import android.content.Context;
import android.view.SurfaceView;

import com.netease.LSMediaFilter.video.EncoderConfig;

/**
 * Stand-in for the vendor's GL filter view (outside code): a SurfaceView with its video encoder's
 * settings and the switch that starts and stops sending its encoded frames. It renders no filter.
 */
public class CameraSurfaceView extends SurfaceView {
    private final EncoderConfig videoEncoder = new EncoderConfig();
    private volatile boolean sending;

    public CameraSurfaceView(Context context) {
        super(context);
    }

    public EncoderConfig getVideoEncoder() {
        return videoEncoder;
    }

    public void setStartSend() {
        sending = true;
    }

    public void setStopSend() {
        sending = false;
    }
}
