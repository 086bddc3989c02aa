package com.netease.transcoding;

import android.content.Context;

/**
 * The video editing library's entry points and their parameters. A caller sets what it needs
 * through the setters; the defaults leave each step off.
 */
public abstract class TranscodingAPI {

    /** Licence check with the token; false leaves every other call inert. */
    public abstract boolean init(Context context, String token);

    /** Runs one editing job; 0, or an error code. Call it off the main thread. */
    public abstract int VODProcess(InputFilePara inputFilePara, WaterMarkPara waterMarkPara,
            ChartletPara chartletPara, CropPara cropPara, ScalePara scalePara, FileCutPara fileCutPara,
            MixAudioPara mixAudioPara, ColourAdjustPara colourAdjustPara, TranscodePara transcodePara,
            OutputFilePara outputFilePara, Context context);

    /** Interrupts the running job and deletes its output. */
    public abstract void stopVODProcess();

    /** Takes one picture, or one per interval; 0, or an error code. */
    public abstract int snapShot(SnapshotPara snapshotPara);

    /** Main files (several are concatenated at the encode size), fade in/out length in s. */
    public static class InputFilePara {
        private String[] inputMainFileArray;
        private int videoFadeDuration;
        private int videoEncodeWidth;
        private int videoEncodeHeight;

        public String[] getInputMainFileArray() { return inputMainFileArray; }
        public void setInputMainFileArray(String[] files) { inputMainFileArray = files; }
        public int getVideoFadeDuration() { return videoFadeDuration; }
        public void setVideoFadeDuration(int seconds) { videoFadeDuration = seconds; }
        public int getVideoEncodeWidth() { return videoEncodeWidth; }
        public void setVideoEncodeWidth(int width) { videoEncodeWidth = width; }
        public int getVideoEncodeHeight() { return videoEncodeHeight; }
        public void setVideoEncodeHeight(int height) { videoEncodeHeight = height; }
    }

    /** Watermark image, corner mode 0-3 with margins, shown from offset for duration (s). */
    public static class WaterMarkPara {
        private String waterMarkFile;
        private int waterMarkMode;
        private int xPos;
        private int yPos;
        private int waterMarkOffset = -1;
        private int waterMarkDuration = -1;

        public String getWaterMarkFile() { return waterMarkFile; }
        public void setWaterMarkFile(String file) { waterMarkFile = file; }
        public int getWaterMarkMode() { return waterMarkMode; }
        public void setWaterMarkMode(int mode) { waterMarkMode = mode; }
        public int getxPos() { return xPos; }
        public void setxPos(int x) { xPos = x; }
        public int getyPos() { return yPos; }
        public void setyPos(int y) { yPos = y; }
        public int getWaterMarkOffset() { return waterMarkOffset; }
        public void setWaterMarkOffset(int seconds) { waterMarkOffset = seconds; }
        public int getWaterMarkDuration() { return waterMarkDuration; }
        public void setWaterMarkDuration(int seconds) { waterMarkDuration = seconds; }
    }

    /** Chartlet images shown in turn, chartletFreq per second, once or looped (0/1). */
    public static class ChartletPara {
        private String[] chartletFileArray;
        private int chartletMode;
        private int chartletFreq;
        private int chartletLoop;
        private int xChartletPos;
        private int yChartletPos;
        private int chartletOffset;
        private int chartletDuration;

        public String[] getChartletFileArray() { return chartletFileArray; }
        public void setChartletFileArray(String[] files) { chartletFileArray = files; }
        public int getChartletMode() { return chartletMode; }
        public void setChartletMode(int mode) { chartletMode = mode; }
        public int getChartletFreq() { return chartletFreq; }
        public void setChartletFreq(int freq) { chartletFreq = freq; }
        public int getChartletLoop() { return chartletLoop; }
        public void setChartletLoop(int loop) { chartletLoop = loop; }
        public int getxChartletPos() { return xChartletPos; }
        public void setxChartletPos(int x) { xChartletPos = x; }
        public int getyChartletPos() { return yChartletPos; }
        public void setyChartletPos(int y) { yChartletPos = y; }
        public int getChartletOffset() { return chartletOffset; }
        public void setChartletOffset(int seconds) { chartletOffset = seconds; }
        public int getChartletDuration() { return chartletDuration; }
        public void setChartletDuration(int seconds) { chartletDuration = seconds; }
    }

    /** Crop area; all 0 is no crop. */
    public static class CropPara {
        private int xPos;
        private int yPos;
        private int cropTargetWidth;
        private int cropTargetHeight;

        public int getxPos() { return xPos; }
        public void setxPos(int x) { xPos = x; }
        public int getyPos() { return yPos; }
        public void setyPos(int y) { yPos = y; }
        public int getCropTargetWidth() { return cropTargetWidth; }
        public void setCropTargetWidth(int width) { cropTargetWidth = width; }
        public int getCropTargetHeight() { return cropTargetHeight; }
        public void setCropTargetHeight(int height) { cropTargetHeight = height; }
    }

    /** Scaled size, same aspect as the frame it receives; 0x0 is no scale. */
    public static class ScalePara {
        private int scaleTargetWidth;
        private int scaleTargetHeight;

        public int getScaleTargetWidth() { return scaleTargetWidth; }
        public void setScaleTargetWidth(int width) { scaleTargetWidth = width; }
        public int getScaleTargetHeight() { return scaleTargetHeight; }
        public void setScaleTargetHeight(int height) { scaleTargetHeight = height; }
    }

    /** The part kept, offset and duration in whole seconds; 0 and 0 keep all. */
    public static class FileCutPara {
        private int offset;
        private int duration;

        public int getOffset() { return offset; }
        public void setOffset(int seconds) { offset = seconds; }
        public int getDuration() { return duration; }
        public void setDuration(int seconds) { duration = seconds; }
    }

    /** Volume of the main audio (0 leaves it), and a track mixed in at its own volume and fade. */
    public static class MixAudioPara {
        private String inputSecondaryFile;
        private float volumeLevel;
        private float mixAudioVolumeLevel;
        private int audioFadeDuration;

        public String getInputSecondaryFile() { return inputSecondaryFile; }
        public void setInputSecondaryFile(String file) { inputSecondaryFile = file; }
        public float getVolumeLevel() { return volumeLevel; }
        public void setVolumeLevel(float level) { volumeLevel = level; }
        public float getMixAudioVolumeLevel() { return mixAudioVolumeLevel; }
        public void setMixAudioVolumeLevel(float level) { mixAudioVolumeLevel = level; }
        public int getAudioFadeDuration() { return audioFadeDuration; }
        public void setAudioFadeDuration(int seconds) { audioFadeDuration = seconds; }
    }

    /** Colour adjustment; the defaults leave the picture as it is. */
    public static class ColourAdjustPara {
        private float brightness = 0.0f;
        private float contrast = 1.0f;
        private float saturation = 1.0f;
        private float sharpenness = 0.0f;
        private float hue = 0.0f;

        public float getBrightness() { return brightness; }
        public void setBrightness(float value) { brightness = value; }
        public float getContrast() { return contrast; }
        public void setContrast(float value) { contrast = value; }
        public float getSaturation() { return saturation; }
        public void setSaturation(float value) { saturation = value; }
        public float getSharpenness() { return sharpenness; }
        public void setSharpenness(float value) { sharpenness = value; }
        public float getHue() { return hue; }
        public void setHue(float value) { hue = value; }
    }

    /** Output video bit rate (bits per second) and the progress callback. */
    public static class TranscodePara {
        private int outBitrate;
        private TranscodingNative.NativeCallBack callBack;

        public int getOutBitrate() { return outBitrate; }
        public void setOutBitrate(int bitrate) { outBitrate = bitrate; }
        public TranscodingNative.NativeCallBack getCallBack() { return callBack; }
        public void setCallBack(TranscodingNative.NativeCallBack callBack) { this.callBack = callBack; }
    }

    public static class OutputFilePara {
        private String outputFile;

        public String getOutputFile() { return outputFile; }
        public void setOutputFile(String file) { outputFile = file; }
    }

    /**
     * Snapshot at offset (s), or with an interval one picture per interval over duration (0 is to
     * the end); then the output file is a pattern such as "shot%03d.jpg".
     */
    public static class SnapshotPara {
        private String inputFile;
        private String outputFile;
        private float offset;
        private float duration;
        private float interval;
        private int picWidth;
        private int picHeight;
        private TranscodingNative.NativeCallBack callBack;

        public String getInputFile() { return inputFile; }
        public void setInputFile(String file) { inputFile = file; }
        public String getOutputFile() { return outputFile; }
        public void setOutputFile(String file) { outputFile = file; }
        public float getOffset() { return offset; }
        public void setOffset(float seconds) { offset = seconds; }
        public float getDuration() { return duration; }
        public void setDuration(float seconds) { duration = seconds; }
        public float getInterval() { return interval; }
        public void setInterval(float seconds) { interval = seconds; }
        public int getPicWidth() { return picWidth; }
        public void setPicWidth(int width) { picWidth = width; }
        public int getPicHeight() { return picHeight; }
        public void setPicHeight(int height) { picHeight = height; }
        public TranscodingNative.NativeCallBack getCallBack() { return callBack; }
        public void setCallBack(TranscodingNative.NativeCallBack callBack) { this.callBack = callBack; }
    }
}
