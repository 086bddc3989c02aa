/*
 * Tests drive TranscodingImpl's VODProcess, snapShot, stopVODProcess and init on a Robolectric
 * host, building input media with the ffmpeg command line in a temporary folder and checking
 * results with ffprobe and decoded pixels. setUp marks the shared AuthManager instance verified,
 * makes a 2 s clip, then calls reset, which builds fresh parameter objects that each test edits
 * before calling process(). Error-code tests go through assertCode, which resets, applies a
 * lambda, and checks both the returned code and that no output file appeared. ffmpeg and ffprobe
 * must be found on the PATH.
 */
package com.netease.transcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.auth.AuthManager;
import com.netease.transcoding.TranscodingAPI.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TranscodingImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test method, so each test gets its own TranscodingImpl;
     * aJobEndedByAnExceptionLeavesTheInstanceFree reuses it after a failed call.
     */
    private final TranscodingImpl impl = new TranscodingImpl();
    private InputFilePara input;
    private WaterMarkPara mark;
    private ChartletPara chartlet;
    private CropPara crop;
    private ScalePara scale;
    private FileCutPara cut;
    private MixAudioPara mix;
    private ColourAdjustPara colour;
    private TranscodePara transcode;
    private OutputFilePara output;
    private String clip; // 2 s, 160x120, with audio

    @Before
    public void setUp() throws Exception {
        // Without this flag VODProcess and snapShot return -1, as
        // initIsRefusedAndTheCallsAreInertBeforeTheCheck shows once init clears it.
        AuthManager.Holder.INSTANCE.verified = true; // the tests' own call: the licence server always refuses
        // clip must exist before reset, which puts it into the main input array.
        clip = video("clip.mp4", 160, 120, 2);
        reset();
    }

    /**
     * Every feature object starts at its class defaults; only the bitrate, output path and main
     * input are filled in, so settings never leak from one assertCode case into the next.
     */
    private void reset() {
        input = new InputFilePara();
        mark = new WaterMarkPara();
        chartlet = new ChartletPara();
        crop = new CropPara();
        scale = new ScalePara();
        cut = new FileCutPara();
        mix = new MixAudioPara();
        colour = new ColourAdjustPara();
        transcode = new TranscodePara();
        // A nonzero bitrate is needed: with 0 the job returns 37 (see the bad crop and scale
        // test).
        transcode.setOutBitrate(200000);
        output = new OutputFilePara();
        output.setOutputFile(folder.getRoot() + "/out/edited.mp4");
        input.setInputMainFileArray(new String[]{clip});
    }

    /** VODProcess with fresh parameters that set sets up returns code. */
    private void assertCode(int code, Runnable set) {
        // Resetting first makes each case independent of the cases run before it.
        reset();
        set.run();
        assertEquals(code, process());
        // The fixed path is checked rather than output.getOutputFile(), because a case may set
        // that to null.
        assertFalse(new File(folder.getRoot(), "out/edited.mp4").exists());
    }

    /**
     * -y overwrites, -nostdin keeps ffmpeg from reading the test's input and -v error quiets it;
     * the caller's arguments sit between these flags and the output path, appended last, whose
     * extension picks the format. A nonzero exit fails the test.
     */
    private String media(String name, String... args) throws Exception {
        File f = new File(folder.getRoot(), name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(f.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return f.getPath();
    }

    private String video(String name, int w, int h, int seconds) throws Exception {
        // Two lavfi sources, a 25 fps test pattern and a 440 Hz sine, both seconds long; -shortest
        // ends the file with the shorter stream so both tracks match.
        return media(name, "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=f=440:d=" + seconds, "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
    }

    private String picture(String name, int w, int h) throws Exception {
        // One solid red frame, used as watermark and chartlet picture.
        return media(name, "-f", "lavfi", "-i", "color=c=red:size=" + w + "x" + h, "-frames:v", "1");
    }

    /** ffprobe's "width,height,duration,audio streams" of a file. */
    private static String probe(String file) throws Exception {
        // nw=1:nk=1 prints bare values one per line; assertVideo relies on the video stream's
        // type, width and height coming first and the container duration being the last line.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type,width,height", "-of", "default=nw=1:nk=1", file).start();
        // The \A delimiter makes next() return the whole output as one token; reading before
        // waitFor keeps the child from blocking on a full pipe.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        p.waitFor();
        return out;
    }

    private static void assertVideo(String file, int w, int h, double seconds, boolean audio) throws Exception {
        String info = probe(file);
        // For an 80x60 two-second file with sound, info must start "video\n80\n60\n", contain
        // "audio", and end with a duration within 0.2 of 2.
        assertTrue(info, info.startsWith("video\n" + w + "\n" + h + "\n"));
        assertEquals(audio, info.contains("audio"));
        String[] lines = info.trim().split("\n");
        assertEquals(info, seconds, Double.parseDouble(lines[lines.length - 1]), 0.2);
    }

    /**
     * Passes the ten parameter objects' current fields and the Robolectric application as the
     * Context.
     */
    private int process() {
        return impl.VODProcess(input, mark, chartlet, crop, scale, cut, mix, colour, transcode, output,
                RuntimeEnvironment.getApplication());
    }

    @Test
    public void cropScaleWatermarkAndColourGiveTheScaledSize() throws Exception {
        // A 120x90 crop at (20,15) fits in 160x120 and keeps 4:3, so the 80x60 scale is accepted
        // (a different aspect gives 44).
        crop.setxPos(20);
        crop.setyPos(15);
        crop.setCropTargetWidth(120);
        crop.setCropTargetHeight(90);
        scale.setScaleTargetWidth(80);
        scale.setScaleTargetHeight(60);
        mark.setWaterMarkFile(picture("mark.png", 32, 16));
        mark.setWaterMarkMode(2);
        mark.setWaterMarkOffset(0);
        mark.setWaterMarkDuration(1);
        colour.setBrightness(0.2f);
        colour.setSharpenness(1f);
        assertEquals(0, process());
        assertVideo(output.getOutputFile(), 80, 60, 2, true);
        // the mark sits in the scaled frame's bottom right corner, red made brighter
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "0.5", "-i", output.getOutputFile(),
                "-frames:v", "1", "-vf", "crop=2:2:70:52", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        // rgb24 gives three bytes per pixel; the 0.5 s frame falls inside the mark's 0 to 1 s
        // window.
        byte[] rgb = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        // & 255 turns signed bytes into 0 to 255; only the first pixel of the block is tested.
        assertTrue(Arrays.toString(rgb), (rgb[0] & 255) > 200 && (rgb[1] & 255) < 120 && (rgb[2] & 255) < 120);
    }

    @Test
    public void twoClipsOfDifferentSizesAreJoinedAtTheEncodeSizeWithProgress() throws Exception {
        // A 2 s 160x120 clip followed by a 1 s 176x144 one; with no scale set the output takes
        // 160x120 and lasts 3 s.
        input.setInputMainFileArray(new String[]{clip, video("other.mp4", 176, 144, 1)});
        List<int[]> progress = new ArrayList<>();
        transcode.setCallBack((done, total) -> progress.add(new int[]{done, total}));
        assertEquals(0, process());
        assertVideo(output.getOutputFile(), 160, 120, 3, true);
        // The last callback must report done equal to total, both 3 for this job; the loop checks
        // done never decreases.
        int[] last = progress.get(progress.size() - 1);
        assertEquals(Arrays.toString(last), 3, last[0]);
        assertEquals(3, last[1]);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i)[0] >= progress.get(i - 1)[0]);
        }
    }

    @Test
    public void cutWithFadeAndMixedAudioKeepsTheCutsLength() throws Exception {
        // A 4 s source cut from 1 s for 2 s leaves room for the 1 s fade.
        input.setInputMainFileArray(new String[]{video("long.mp4", 160, 120, 4)});
        input.setVideoFadeDuration(1);
        cut.setOffset(1);
        cut.setDuration(2);
        mix.setInputSecondaryFile(media("music.m4a", "-f", "lavfi", "-i", "sine=f=880:d=1", "-c:a", "aac"));
        mix.setVolumeLevel(1f);
        mix.setMixAudioVolumeLevel(0.5f);
        mix.setAudioFadeDuration(0);
        assertEquals(0, process());
        assertVideo(output.getOutputFile(), 160, 120, 2, true);

        // The second run keeps every other setting and writes over the same output path.
        mix.setInputSecondaryFile(media("short.m4a", "-f", "lavfi", "-i", "sine=f=880:d=0.5", "-c:a", "aac"));
        assertEquals("a track under a second loops too", 0, process());
        assertVideo(output.getOutputFile(), 160, 120, 2, true);
    }

    @Test
    public void aJobEndedByAnExceptionLeavesTheInstanceFree() throws Exception {
        try {
            // A null watermark must throw NullPointerException out of VODProcess; the ordinary
            // call after it must still return 0 on the same instance.
            impl.VODProcess(input, null, chartlet, crop, scale, cut, mix, colour, transcode, output, RuntimeEnvironment.getApplication());
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(0, process());
    }

    @Test
    public void snapShotAtAnOffsetAndOnePerInterval() throws Exception {
        SnapshotPara shot = new SnapshotPara();
        shot.setInputFile(clip);
        shot.setOffset(1f);
        shot.setPicWidth(80);
        shot.setPicHeight(60);
        shot.setOutputFile(folder.getRoot() + "/shots/one.jpg");
        assertEquals(0, impl.snapShot(shot));
        assertTrue(probe(shot.getOutputFile()).startsWith("video\n80\n60\n"));

        // grey 32, 96, 160, 224, a step every half second: each picture shows its own step
        String grey = "32+64*floor(2*T)";
        // Offset 0.25 with interval 0.5 up to 1.75 s gives shots at 0.25, 0.75, 1.25 and 1.75 s,
        // one per step, hence four files numbered from 01.
        shot.setInputFile(media("steps.mp4", "-f", "lavfi", "-i", "color=s=160x120:r=25:d=2,format=rgb24,geq=r='"
                + grey + "':g='" + grey + "':b='" + grey + "'", "-c:v", "mpeg4"));
        shot.setOffset(0.25f);
        shot.setDuration(1.75f);
        shot.setInterval(0.5f);
        shot.setOutputFile(folder.getRoot() + "/shots/many%02d.jpg");
        assertEquals(0, impl.snapShot(shot));
        String[] files = new File(folder.getRoot(), "shots").list((dir, name) -> name.startsWith("many"));
        assertEquals(4, files.length);
        for (int k = 0; k < 4; k++) {
            BufferedImage picture = ImageIO.read(new File(folder.getRoot(), String.format("shots/many%02d.jpg", k + 1)));
            assertEquals(80, picture.getWidth());
            // Integer division by 64 maps 32, 96, 160 and 224 to 0, 1, 2 and 3, so the blue value
            // may drift by up to 31 from JPEG loss and still match.
            assertEquals("picture " + k, k, (picture.getRGB(40, 30) & 0xff) / 64);
        }
    }

    @Test
    public void stopVODProcessInterruptsTheJobAndDeletesItsOutput() throws Exception {
        // A 30 s source upscaled to 960x720 keeps the job running long enough to be stopped.
        input.setInputMainFileArray(new String[]{video("long.mp4", 160, 120, 30)});
        scale.setScaleTargetWidth(960);
        scale.setScaleTargetHeight(720);
        CountDownLatch started = new CountDownLatch(1);
        transcode.setCallBack((done, total) -> started.countDown());
        // -2 stays if the job never returns; the latch opens at the first progress callback, so
        // stop is only called after the job has begun.
        int[] ret = {-2};
        Thread job = new Thread(() -> ret[0] = process());
        job.start();
        assertTrue(started.await(60, TimeUnit.SECONDS));
        impl.stopVODProcess();
        job.join(30000);
        assertEquals(11, ret[0]);
        assertFalse(new File(output.getOutputFile()).exists());
    }

    @Test
    public void initIsRefusedAndTheCallsAreInertBeforeTheCheck() throws Exception {
        // Any token is refused, and init clears the verified flag set in setUp.
        assertFalse(impl.init(RuntimeEnvironment.getApplication(), "any-token"));
        assertFalse(AuthManager.Holder.INSTANCE.verified);
        assertEquals(-1, process());
        SnapshotPara shot = new SnapshotPara();
        shot.setInputFile(clip);
        shot.setOutputFile(folder.getRoot() + "/shot.jpg");
        shot.setPicWidth(80);
        shot.setPicHeight(60);
        assertEquals(-1, impl.snapShot(shot));
        // Stopping with no job running must not throw.
        impl.stopVODProcess();
        assertFalse(new File(output.getOutputFile()).exists());
        assertFalse(new File(shot.getOutputFile()).exists());
    }

    @Test
    public void badCropScaleOutputAndInputValuesGiveTheirCodes() throws Exception {
        String missing = folder.getRoot() + "/missing.mp4";
        assertCode(3, () -> output.setOutputFile(null));
        assertCode(4, () -> input.setInputMainFileArray(null));
        assertCode(4, () -> input.setInputMainFileArray(new String[]{missing}));
        // x 100 plus width 80 runs past the 160 wide source.
        assertCode(15, () -> { crop.setxPos(100); crop.setCropTargetWidth(80); crop.setCropTargetHeight(60); });
        assertCode(16, () -> { crop.setxPos(-2); crop.setCropTargetWidth(80); crop.setCropTargetHeight(60); });
        // A width alone gives 43; 80x80 from a 4:3 crop gives 44.
        assertCode(43, () -> scale.setScaleTargetWidth(80));
        assertCode(44, () -> { scale.setScaleTargetWidth(80); scale.setScaleTargetHeight(80); });
        // the scale keeps the crop's aspect, not the source's
        assertCode(44, () -> { crop.setCropTargetWidth(80); crop.setCropTargetHeight(80); scale.setScaleTargetWidth(80); scale.setScaleTargetHeight(60); });
        assertCode(37, () -> { crop.setCropTargetWidth(80); crop.setCropTargetHeight(60); transcode.setOutBitrate(0); });
    }

    @Test
    public void badWatermarkAndChartletValuesGiveTheirCodes() throws Exception {
        String png = picture("mark.png", 32, 16);
        assertCode(18, () -> mark.setWaterMarkFile(png)); // no time window set
        Runnable window = () -> { mark.setWaterMarkFile(png); mark.setWaterMarkOffset(0); mark.setWaterMarkDuration(1); };
        assertCode(19, () -> { window.run(); mark.setWaterMarkMode(4); });
        // An offset of 2 starts the mark at the clip's 2 s end.
        assertCode(20, () -> { window.run(); mark.setWaterMarkOffset(2); });
        // the mark must fit the frame it is laid on: here the scaled one
        assertCode(17, () -> { window.run(); scale.setScaleTargetWidth(16); scale.setScaleTargetHeight(12); });

        // Two frames, one second, frequency 2: each case below breaks one value.
        Runnable chart = () -> { chartlet.setChartletFileArray(new String[]{png, png}); chartlet.setChartletDuration(1); chartlet.setChartletFreq(2); };
        assertCode(21, () -> { chart.run(); chartlet.setxChartletPos(150); });
        assertCode(22, () -> { chart.run(); chartlet.setChartletDuration(0); });
        assertCode(24, () -> { chart.run(); chartlet.setChartletFreq(0); });
        assertCode(25, () -> { chart.run(); chartlet.setChartletLoop(2); });
        assertCode(26, () -> { chart.run(); chartlet.setChartletMode(4); });
        // Offset 1 plus duration 2 reaches 3 s, past the 2 s clip.
        assertCode(23, () -> { chart.run(); chartlet.setChartletOffset(1); chartlet.setChartletDuration(2); });
    }

    @Test
    public void badCutFadeVolumeAndColourValuesGiveTheirCodes() throws Exception {
        String track = media("music.m4a", "-f", "lavfi", "-i", "sine=f=880:d=1", "-c:a", "aac");
        // Offset 1 plus duration 2 reaches past the 2 s clip.
        assertCode(12, () -> { cut.setOffset(1); cut.setDuration(2); });
        assertCode(27, () -> input.setVideoFadeDuration(3));
        assertCode(10, () -> { input.setInputMainFileArray(new String[]{clip, clip}); input.setVideoFadeDuration(2); });
        assertCode(36, () -> mix.setVolumeLevel(3f));
        assertCode(13, () -> { mix.setInputSecondaryFile(track); mix.setVolumeLevel(1f); mix.setMixAudioVolumeLevel(-1f); });
        assertCode(14, () -> { mix.setInputSecondaryFile(track); mix.setAudioFadeDuration(3); });
        assertCode(38, () -> colour.setBrightness(2f));
        assertCode(39, () -> colour.setContrast(5f));
        assertCode(40, () -> colour.setSaturation(3f));
        assertCode(41, () -> colour.setSharpenness(-5f));
        assertCode(42, () -> colour.setHue(400f));
    }

    @Test
    public void badSnapshotValuesGiveTheirCodes() throws Exception {
        // A SnapshotPara with nothing set returns 2.
        assertEquals(2, impl.snapShot(new SnapshotPara()));
        int[][] cases = { // offset, interval, width, height, code
                {0, 0, 320, 240, 31}, {0, 0, 0, 60, 32}, {5, 0, 80, 60, 29}, {1, -1, 80, 60, 30}, {1, 2, 80, 60, 34}};
        for (int[] c : cases) {
            SnapshotPara shot = new SnapshotPara();
            shot.setInputFile(clip);
            shot.setOffset(c[0]);
            shot.setInterval(c[1]);
            shot.setPicWidth(c[2]);
            shot.setPicHeight(c[3]);
            shot.setOutputFile(folder.getRoot() + "/bad.jpg");
            assertEquals(Arrays.toString(c), c[4], impl.snapShot(shot));
            assertFalse(new File(shot.getOutputFile()).exists());
        }
    }
}
