/*
 * Builds ffmpeg and ffprobe command lines from the arguments given and runs them as child
 * processes, reading their output line by line. Progress comes from ffmpeg's -progress output on
 * stdout: each out_time line becomes whole seconds, capped at total and passed to the callback set
 * by FfmpegTranscodingInit. The process being run is kept in running, under LOCK, so that
 * FfmpegTranscodingInterrupt can kill it. The interrupted flag it sets stays until the next
 * FfmpegTranscodingInit, and until then every job returns -1 without starting. Media info is read
 * from ffprobe's key=value sections, and the list of encoders this ffmpeg offers is fetched once
 * and cached.
 */
package com.netease.transcoding;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Replacement of the vendor's native FFmpeg layer: it runs the system's ffmpeg and ffprobe on the
 * arguments and filter graphs that TranscodingImpl builds, one job at a time.
 */
public final class TranscodingNative {

    /** Progress of the running job in seconds of output, out of total. */
    public interface NativeCallBack {
        void progress(int progress, int total);
    }

    private static final String TAG = "TranscodingNative";
    private static final Object LOCK = new Object();
    private static volatile NativeCallBack callBack;
    private static Process running;
    private static boolean interrupted;
    private static Set<String> encoders;

    private TranscodingNative() {
    }

    public static void FfmpegTranscodingInit(NativeCallBack cb) {
        synchronized (LOCK) {
            callBack = cb;
            interrupted = false;
        }
    }

    public static void FfmpegUninitTranscoding() {
        callBack = null;
    }

    /** Stops the running ffmpeg and waits for it to end; the job then fails. */
    public static void FfmpegTranscodingInterrupt() {
        Process p;
        synchronized (LOCK) {
            interrupted = true;
            p = running;
        }
        if (p == null) {
            return;
        }
        try {
            p.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fills info from ffprobe; 0, or -1 when the file can't be read as media. */
    public static int FfmpegTranscodingGetInputInfo(String file, TranscodingImpl.SInputFileInfo info) {
        List<String> out = new ArrayList<>();
        int code = exec(Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                "format=duration,bit_rate:stream=codec_type,width,height,bit_rate", file), out);
        if (code != 0) {
            return -1;
        }
        String section = "";
        String type = "";
        for (String line : out) {
            if (line.startsWith("[")) {
                section = line;
                type = "";
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("codec_type")) {
                type = value;
                if (type.equals("video")) info.iHaveVideo++;
                if (type.equals("audio")) info.iHaveAudio++;
            } else if (section.equals("[FORMAT]")) {
                if (key.equals("duration")) info.iDurationMS = (long) (number(value) * 1000);
                if (key.equals("bit_rate")) info.iBitrateKb = (int) (number(value) / 1000);
            } else if (type.equals("video") && info.iHaveVideo == 1) {
                if (key.equals("width")) info.iVideoWidth = (int) number(value);
                if (key.equals("height")) info.iVideoHeight = (int) number(value);
                if (key.equals("bit_rate")) info.iVideoBitrateKb = (int) (number(value) / 1000);
            } else if (type.equals("audio") && info.iHaveAudio == 1 && key.equals("bit_rate")) {
                info.iAudioBitrateKb = (int) (number(value) / 1000);
            }
        }
        info.iHaveVideo = Math.min(info.iHaveVideo, 1);
        info.iHaveAudio = Math.min(info.iHaveAudio, 1);
        return 0;
    }

    /**
     * Runs one editing job. Inputs are numbered as the graph reads them: the main files, the
     * watermark, the chartlets, then the mix track audioLoopCount times. The cut applies to the
     * output, so the graph's times are those of the uncut inputs.
     */
    public static int FfmpegShortVideoProcess(boolean hasSingleMainInput, String inputFile,
            boolean hasMultipleMainInputs, String[] inputMainFiles, int mainInputCount,
            boolean hasWaterMark, String waterMarkFile, boolean hasChartlet, String[] chartletFiles,
            int chartletCount, boolean hasVolume, boolean hasMixAudio, String mixAudioFile,
            int audioLoopCount, String outputFile, String inputArgs, String formatArgs,
            String overwriteArgs, String filterComplexArgs, String fullGraph, String mapArgs,
            String videoOutLabel, String audioOutLabel, String videoCodecArgs, String videoEncoderName,
            String pixelFormatArgs, String pixelFormatValue, String bitrateArgs, String bitrateValue,
            boolean hasFileCut, String seekArgs, String startTime, String durationArgs,
            String durationValue, int totalDuration, boolean hasVideoOutput,
            boolean useHardwareEncoder, boolean hasColourAdjust, boolean hasAudio,
            lsVideoMediaCodec mediaCodec) {
        List<String> cmd = command(overwriteArgs);
        if (hasSingleMainInput) {
            cmd.addAll(Arrays.asList(inputArgs, inputFile));
        }
        for (int k = 0; hasMultipleMainInputs && k < mainInputCount; k++) {
            cmd.addAll(Arrays.asList(inputArgs, inputMainFiles[k]));
        }
        if (hasWaterMark) {
            cmd.addAll(Arrays.asList(inputArgs, waterMarkFile));
        }
        for (int k = 0; hasChartlet && k < chartletCount; k++) {
            cmd.addAll(Arrays.asList(inputArgs, chartletFiles[k]));
        }
        for (int k = 0; hasMixAudio && k < audioLoopCount; k++) {
            cmd.addAll(Arrays.asList(inputArgs, mixAudioFile));
        }
        // The graph opens with the audio chain's ';' when it has no video chain.
        String graph = fullGraph.startsWith(";") ? fullGraph.substring(1) : fullGraph;
        String video = videoOutLabel;
        if (hasVideoOutput && hasColourAdjust && mediaCodec != null && mediaCodec.colourAdjuster != null) {
            lsVideoMediaCodec.ColourAdjuster c = mediaCodec.colourAdjuster;
            graph += ";" + video + "eq=brightness=" + c.brightness + ":contrast=" + c.contrast
                    + ":saturation=" + c.saturation + ",hue=h=" + c.hue
                    + ",unsharp=la=" + c.sharpness / 2 + "[vcolour]";
            video = "[vcolour]";
        }
        cmd.addAll(Arrays.asList(filterComplexArgs, graph));
        if (hasVideoOutput) {
            cmd.addAll(Arrays.asList(mapArgs, video, videoCodecArgs, encoder(videoEncoderName),
                    pixelFormatArgs, pixelFormatValue, bitrateArgs, bitrateValue));
        }
        if (hasAudio) {
            cmd.addAll(Arrays.asList(mapArgs, audioOutLabel));
        }
        if (hasFileCut) {
            cmd.addAll(Arrays.asList(seekArgs, startTime, durationArgs, durationValue));
        }
        cmd.add(outputFile);
        return run(cmd, totalDuration);
    }

    /** One picture at the offset, or one per interval (frameRate a second) over the duration. */
    public static int FfmpegSnapshot(String inputFile, String outputFile, boolean intervalEnabled,
            String inputArgs, String formatArgs, String overwriteArgs, String videoFilterArgs,
            String scaleFilter, String frameRate, String seekArgs, String frameRateArgs,
            String seekValue, String durationArgs, String durationValue, String frameCountArgs,
            String imageCodecName, String imageFormatName, float snapshotDuration) {
        List<String> cmd = command(overwriteArgs);
        // The output -r alone keeps frames in a row: pick the first frame at each interval's moment.
        String filter = intervalEnabled ? scaleFilter + ",select='gte(t*" + frameRate + ",selected_n)'" : scaleFilter;
        cmd.addAll(Arrays.asList(seekArgs, seekValue, inputArgs, inputFile, videoFilterArgs, filter));
        if (intervalEnabled) {
            cmd.addAll(Arrays.asList(durationArgs, durationValue, frameRateArgs, frameRate));
        } else {
            cmd.addAll(Arrays.asList(frameCountArgs, "1"));
        }
        cmd.addAll(Arrays.asList("-c:v", imageCodecName, formatArgs, imageFormatName, outputFile));
        return run(cmd, (int) snapshotDuration);
    }

    private static List<String> command(String overwriteArgs) {
        return new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin", "-nostats",
                "-loglevel", "error", "-progress", "pipe:1", overwriteArgs));
    }

    /** The named encoder, or one this ffmpeg has: libx264, else its own mpeg4. */
    private static synchronized String encoder(String name) {
        if (encoders == null) {
            encoders = new HashSet<>();
            List<String> out = new ArrayList<>();
            exec(Arrays.asList("ffmpeg", "-hide_banner", "-encoders"), out);
            for (String line : out) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 1 && cols[0].length() == 6) encoders.add(cols[1]);
            }
        }
        return encoders.contains(name) ? name : encoders.contains("libx264") ? "libx264" : "mpeg4";
    }

    private static int run(List<String> cmd, int total) {
        Process p;
        synchronized (LOCK) {
            if (interrupted) {
                return -1;
            }
            try {
                p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            } catch (IOException e) {
                Log.e(TAG, "can't start ffmpeg", e);
                return -1;
            }
            running = p;
        }
        StringBuilder errors = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                NativeCallBack cb = callBack;
                if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                    long us = (long) number(line.substring(12));
                    if (cb != null && us > 0) cb.progress((int) Math.min(us / 1000000, total), total);
                } else if (line.indexOf('=') < 0) {
                    errors.append(line).append('\n');
                }
            }
            int code = p.waitFor();
            if (code != 0) Log.e(TAG, cmd + " exited " + code + ": " + errors);
            synchronized (LOCK) {
                running = null;
                return interrupted ? -1 : code;
            }
        } catch (IOException | InterruptedException e) {
            p.destroyForcibly();
            synchronized (LOCK) {
                running = null;
            }
            return -1;
        }
    }

    private static int exec(List<String> cmd, List<String> out) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) out.add(line);
            }
            return p.waitFor();
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
