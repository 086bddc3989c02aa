/*
 * Checks LiveRecordController through lsMediaCapture under Robolectric. It covers a full recording
 * from preview to stop, a restart into a new output, and how video and audio error codes become
 * the event codes the app's handler hears. Session serves as both handler and device. Its runUntil
 * idles the main looper and, when given the capturer, feeds camera frames until an event has been
 * heard the required number of times. setUp resets the cameras, the native layer and the static
 * frame count, which all persist between tests. Each test writes out.flv in a fresh temporary
 * folder, which flvTags reads back.
 */
package com.netease.LSMediaRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** LiveRecordController's session, restart, statistics and event mapping. */
@RunWith(RobolectricTestRunner.class)
public class LiveRecordControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every event code in arrival order, plus a row of figures for each statistics event
     * (21).
     */
    private final Session session = new Session();
    private File output;

    @Before
    public void setUp() throws Exception {
        Session.cameras(true);
        lsMediaNative.UnInitAll();
        VideoCameraManager.frameCount = 0;
        output = new File(folder.getRoot(), "out.flv");
    }

    private lsMediaCapture previewing() {
        lsMediaCapture capture = new lsMediaCapture(session, app, 0, output.getPath());
        SurfaceView view = new SurfaceView(app);
        capture.startVideoPreview(view, 320, 240, 15, 500000);
        // The surface is created after startVideoPreview, the order in which a window would create
        // it.
        Session.createSurface(view);
        return capture;
    }

    /** Counts the FLV output's tags by type (8 audio, 9 video) after checking its header's flags. */
    private Map<Integer, Integer> flvTags(int flags) throws Exception {
        ByteBuffer flv = ByteBuffer.wrap(Files.readAllBytes(output.toPath()));
        byte[] header = new byte[5];
        flv.get(header);
        assertArrayEquals(new byte[]{'F', 'L', 'V', 1, (byte) flags}, header);
        // Skips the 9-byte header and the 4-byte size that precedes the first tag.
        flv.position(13);
        Map<Integer, Integer> tags = new HashMap<>();
        while (flv.remaining() > 0) {
            int type = flv.get();
            // The data size is 24 bits, big-endian, made from a short and a byte; for example,
            // bytes 00 01 2C give 300.
            int size = (flv.getShort() & 0xffff) << 8 | (flv.get() & 0xff);
            // Skips the rest of the tag header (3 timestamp bytes, 1 extension byte and 3
            // stream-id bytes) and then the data.
            flv.position(flv.position() + 7 + size);
            // Each tag is followed by its total size: 11 header bytes plus the data.
            assertEquals(11 + size, flv.getInt());
            tags.merge(type, 1, Integer::sum);
        }
        return tags;
    }

    @Test
    public void sessionRecordsToFlvReportsStatisticsAndStops() throws Exception {
        // The first report takes this count as its baseline; raising it by 250000 before the
        // second report gives second[0] = 250000.
        ShadowTrafficStats.setTotalTxBytes(1_000_000);
        lsMediaCapture capture = previewing();
        // Level 45 of scale 50 is the 90 percent asserted below.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        assertTrue(capture.startRecording(lsMediaCapture.RECORD_AV, 44100, 1, 64000));
        assertTrue(session.runUntil(capture.capturer, 21, 1));
        ShadowTrafficStats.setTotalTxBytes(1_250_000);
        assertTrue(session.runUntil(capture.capturer, 21, 2));
        capture.stopRecording(true);
        // The capturer is null here, so no frames are fed once recording has stopped.
        assertTrue(session.runUntil(null, 16, 1));

        assertEquals(Arrays.asList(14, 15, 21, 21, 18, 17, 16), session.events);
        // The session is over: no handler for events, the callback thread has ended.
        assertNull(LiveRecordController.sEventHandler);
        capture.controller.callbackThread.join(2000);
        assertFalse(capture.controller.callbackThread.isAlive());
        // The first report has no traffic baseline; the second has the bytes sent since. Frames
        // come at 320x240 (encoder set up 240 wide in portrait) at about 15 a second; the
        // microphone gives 44100 16-bit samples a second; battery level 45 of 50 is 90%.
        int[] first = session.statistics.get(0), second = session.statistics.get(1);
        assertEquals(0, first[0]);
        assertEquals(250_000, second[0]);
        assertEquals(240, second[1]);
        assertTrue(second[2] > 5 && second[2] <= 16);
        assertTrue(second[3] > 300_000 && second[3] < 800_000);
        assertEquals(90, second[4]);
        // Flags 5 mean both audio (4) and video (1) tags are present.
        Map<Integer, Integer> tags = flvTags(5);
        assertTrue(tags.get(9) >= 15);
        assertTrue(tags.get(8) >= 40);
        assertTrue(capture.capturer.cameraReleased);
    }

    @Test
    public void restartEndsTheSessionAndRecordsAgainIntoANewOutput() throws Exception {
        lsMediaCapture capture = previewing();
        assertTrue(capture.startRecording(lsMediaCapture.RECORD_VIDEO, 44100, 1, 64000));
        assertTrue(session.runUntil(capture.capturer, 15, 1));
        // Deleting the file means the tags read at the end can only come from the restarted
        // recording.
        output.delete();
        capture.restartRecording();
        assertTrue(session.runUntil(capture.capturer, 16, 1));
        assertEquals(0, LiveRecordController.sVideoStopCode);
        assertTrue(session.runUntil(capture.capturer, 15, 2));
        capture.stopRecording(false);
        assertTrue(session.runUntil(null, 16, 2));
        assertTrue(flvTags(1).get(9) > 0);

        // A restart whose output can't be opened reports it and records nothing.
        output.delete();
        // A directory in the output's place makes the restarted output impossible to open.
        assertTrue(output.mkdir());
        capture.restartRecording();
        assertTrue(session.runUntil(capture.capturer, 0, 1));
        long end = System.currentTimeMillis() + 1500;
        Session.run(capture.capturer, () -> System.currentTimeMillis() > end);
        capture.stopRecording(true);
        assertTrue(session.runUntil(null, 4, 1)); // no output to close

        // Statistics events come whenever the timing allows, so they are removed before the order
        // is compared.
        session.events.removeIf(event -> event == 21);
        assertEquals(Arrays.asList(14, 15, 17, 16, 15, 17, 16, 17, 16, 0, 17, 4), session.events);
    }

    @Test
    public void videoAndAudioErrorCodesReachTheAppAsItsEvents() {
        // Only the controller is needed; no preview or camera is set up.
        LiveRecordController controller = new lsMediaCapture(session, app, 0, output.getPath()).controller;
        // Watermark errors (-7, -8, -9) have no app event; process errors are told once.
        for (int code : new int[]{-1, -1, -11, -10, -9, -8, -7, -6, -5, -4}) {
            controller.onVideoError(code);
        }
        for (int code : new int[]{-8, -8, -7, -5, -4, -3, -2, -1, -6}) {
            controller.onAudioError(code);
        }
        // The microphone refuses a sample rate it doesn't offer, and stops.
        controller.audioSampleRate = 12345;
        controller.audioChannels = 1;
        controller.audioBitsPerSample = 16;
        assertTrue(controller.startAudioLiveStream());
        assertTrue(session.runUntil(null, 18, 1));
        controller.stopAudioLiveStream();
        LiveRecordController.postEvent(16, "URL Not Authenticated"); // a restart's output refused the URL
        // Event 1 was already heard once from the errors, so a count of 2 waits for the one this
        // post causes.
        session.runUntil(null, 1, 2);

        assertEquals(Arrays.asList(6, 22, 13, 3, 1, 5, 8, 12, 11, 10, 9, 2, 9, 18, 1), session.events);
    }
}
