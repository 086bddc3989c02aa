package com.netease.transcoding;

import android.content.Context;

/**
 * The hardware AVC encoder of com.netease.LSMediaRecord, with the colour adjuster that editing
 * jobs add: it keeps the values that the FFmpeg layer applies to the picture.
 */
public class lsVideoMediaCodec extends com.netease.LSMediaRecord.lsVideoMediaCodec {

    public ColourAdjuster colourAdjuster;

    /** Sets up a neutral colour adjuster for frames of the given size. */
    public void initColourAdjust(Context context, int width, int height) {
        colourAdjuster = new ColourAdjuster(width, height);
    }

    public void setColourAdjust(float brightness, float contrast, float saturation, float hue, float sharpness) {
        if (colourAdjuster == null) {
            return;
        }
        colourAdjuster.brightness = brightness;
        colourAdjuster.contrast = contrast;
        colourAdjuster.saturation = saturation;
        colourAdjuster.hue = hue;
        colourAdjuster.sharpness = sharpness;
    }

    /** Brightness -1..1, contrast 0..4, saturation 0..2, hue 0..360 degrees, sharpness -4..4. */
    public static class ColourAdjuster {
        public final int width;
        public final int height;
        public float brightness;
        public float contrast;
        public float saturation;
        public float hue;
        public float sharpness;

        ColourAdjuster(int width, int height) {
            this.width = width;
            this.height = height;
            unInit();
        }

        /** Back to the neutral values. */
        public void unInit() {
            brightness = 0.0f;
            contrast = 1.0f;
            saturation = 1.0f;
            hue = 0.0f;
            sharpness = 0.0f;
        }
    }
}
