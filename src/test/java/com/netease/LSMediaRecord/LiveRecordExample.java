/*
 * Records about three seconds of camera and microphone into target/example.flv and prints what the
 * handler hears. The handler prints every event code, with its object for all events except 21.
 * The first 21 instead gets one formatted line of its Statistics, and statisticsPrinted keeps
 * later reports to their code alone. Preview comes first, then the surface, then a battery
 * broadcast so the statistics have a level, then recording while Session.run feeds frames. After
 * stopping, the test pumps the main looper until the controller's callback is null, then prints
 * the file's size.
 */
package com.netease.LSMediaRecord;

import android.app.Application;
import android.content.Intent;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Example: an app records three seconds of camera and microphone to an FLV file through
 * lsMediaCapture, under Robolectric as the device (frames of 320x240 at 15 fps, 44.1 kHz sound),
 * and prints its handler's events and one statistics message.
 * Run: mvn -B -q test -Dtest=LiveRecordExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRecordExample {
    private boolean statisticsPrinted;

    @Test
    public void record() {
        Session.cameras(true);
        Application app = RuntimeEnvironment.getApplication();
        // Made absolute under target, so the file is still there after the run.
        File output = new File("target/example.flv").getAbsoluteFile();
        lsMessageHandler handler = (msg, object) -> {
            System.out.println("event " + msg + (object != null && msg != 21 ? ": " + object : ""));
            if (msg == 21 && !statisticsPrinted) {
                Statistics s = (Statistics) object;
                System.out.println("  statistics: video " + s.videoEncodeFrameRate + " fps " + s.videoEncodeWidth + "x"
                        + s.videoEncodeHeight + " " + s.videoEncodeBitRate + " bit/s, audio " + s.audioEncodeBitRate
                        + " bit/s, written " + s.totalRealSendBitRate + " bit/s, sent " + s.TotalTxBytes
                        + " bytes, battery " + s.percent + "%");
                statisticsPrinted = true;
            }
        };

        lsMediaCapture capture = new lsMediaCapture(handler, app, 0, output.getPath());
        SurfaceView view = new SurfaceView(app);
        capture.startVideoPreview(view, 320, 240, 15, 500000);
        Session.createSurface(view);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        capture.startRecording(lsMediaCapture.RECORD_AV, 44100, 1, 64000);
        long end = System.currentTimeMillis() + 3000;
        Session.run(capture.capturer, () -> System.currentTimeMillis() > end);
        capture.stopRecording(true);
        // No capturer is passed, so only the looper runs while the stop completes.
        Session.run(null, () -> capture.controller.callback == null);
        System.out.println("recorded " + output + ": " + output.length() + " bytes");
    }
}
