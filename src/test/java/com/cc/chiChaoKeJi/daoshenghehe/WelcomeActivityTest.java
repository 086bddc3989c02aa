/*
 * Robolectric tests of the splash screen WelcomeActivity, run against a local ShopBackend server
 * that serves a carousel list and a banner picture from a temporary data directory. setUp starts
 * one backend for the whole class and points the banner URL constant and HttpData's service at it.
 * Before each test it restores the server's data files, sets the org and app ids, gives a fresh
 * image folder and empties HttpData's cache directory. Tests then answer or pre-grant the four
 * permissions, drive the main looper with helpers that wait or step the clock, and check the
 * countdown digits, the saved banner, the shown bitmap and the start of MainActivity.
 */
package com.cc.chiChaoKeJi.daoshenghehe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.IBannerService;
import com.cc.chiChaoKeJi.daoshenghehe.utils.HttpData;
import com.cc.chiChaoKeJi.daoshenghehe.utils.retrofitUtils.RetrofitUtils;
import com.cc.chiChaoKeJi.daoshenghehe.utils.SPUtils;
import com.cc.chiChaoKeJi.main.MainActivity;
import com.cc.chiChaoKeJi.shopbackend.ShopBackend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /** One backend serves the whole run (HttpData is a singleton); its data is reset per test. */
    private static ShopBackend backend;
    /**
     * Server's data directory, created once with the backend. Tests delete or overwrite files in
     * it, and setUp copies the originals back from ShopBackend.DATA_DIR.
     */
    private static File data;
    /**
     * Action of the intent recorded when the activity asks for runtime permissions;
     * assertOpenedMain skips it to reach the MainActivity intent.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Static fields outlive each test, so only the first test creates and starts the server
        // and later tests reuse it.
        if (backend == null) {
            data = Files.createTempDirectory("shop").toFile();
            backend = new ShopBackend(data);
            backend.start();
            GlobleConstant.BannerInfoUrl = backend.baseUrl();
            // HttpData reads BannerInfoUrl once: an earlier test class may have built it for another server
            Field service = HttpData.class.getDeclaredField("bannerService");
            service.setAccessible(true);
            // Replaces the private service with one built on this backend's base URL, so banner
            // calls reach this server even though the singleton already exists.
            service.set(HttpData.getInstance(), new RetrofitUtils().getRetrofit(backend.baseUrl()).create(IBannerService.class));
        }
        // The files subfolder must exist before files/banner.png is copied, because Files.copy
        // does not create parent directories.
        new File(data, "files").mkdirs();
        // Restores both data files for every test, because several tests delete carousel.json or
        // banner.png or overwrite the picture; REPLACE_EXISTING lets the copy overwrite what an
        // earlier test left.
        for (String name : new String[]{"carousel.json", "files/banner.png"}) {
            Files.copy(new File(ShopBackend.DATA_DIR, name).toPath(), new File(data, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        GlobleConstant.OrgId = "8";
        GlobleConstant.APPID = "ttg-app";
        // A fresh folder per test for saved banner pictures, so no file from an earlier test is
        // found there.
        GlobleConstant.ImagePath = folder.newFolder().getAbsolutePath();
        // Empties HttpData's static cache directory so a list or picture cached by an earlier test
        // cannot answer. listFiles gives null when the directory is missing, and that case is
        // treated as empty.
        Field cache = HttpData.class.getDeclaredField("cacheDirectory");
        cache.setAccessible(true);
        File[] kept = ((File) cache.get(null)).listFiles();
        for (File f : kept == null ? new File[0] : kept) {
            f.delete();
        }
    }

    /**
     * Starts the activity as the launcher would; setup() runs create, start and resume.
     */
    private static ActivityController<WelcomeActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
    }

    /**
     * Replies to the last permission request with every entry granted: new int[n] is all zeros,
     * and PackageManager.PERMISSION_GRANTED is 0. Exactly four permissions must have been asked
     * for.
     */
    private static void answerPermissions(WelcomeActivity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4, asked.requestedPermissions.length);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
    }

    /**
     * Grants the same four permissions on the application in advance; tests that call this never
     * call answerPermissions.
     */
    private static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper (without moving the clock) until the background calls have answered. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten seconds of real time, after which the test fails instead of looping forever.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short real sleep gives background threads time to post their answers to the main
            // looper.
            Thread.sleep(10);
        }
    }

    /** Moves the clock in steps of 0.1 s, letting the background calls answer, until the splash ends; returns the numbers shown. */
    private static List<String> countdown(WelcomeActivity activity) throws InterruptedException {
        TextView second = activity.findViewById(R.id.tv_second);
        List<String> shown = new ArrayList<String>();
        long end = System.currentTimeMillis() + 10000;
        // Stops when the activity finishes or after ten real seconds, so a stuck countdown returns
        // what it saw instead of hanging.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String text = second.getText().toString();
            // Records a text only when it differs from the last one recorded, so a digit held over
            // several 0.1 s steps appears once; for example 3, 3, 3, 2 gives [3, 2].
            if (!text.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) {
                shown.add(text);
            }
            Thread.sleep(5);
        }
        return shown;
    }

    private static Bitmap banner(WelcomeActivity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.bannerImage)).getDrawable();
        // Null when no picture has been set on the banner view.
        return drawable == null ? null : drawable.getBitmap();
    }

    /** MainActivity was started (after the permission request's own activity) and the splash finished. */
    private static void assertOpenedMain(WelcomeActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Without granted permissions the first recorded start is the permission request, so it is
        // skipped once.
        if (next != null && PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashFetchesBannerCountsDownThenOpensMain() throws Exception {
        WelcomeActivity activity = launch().get();
        answerPermissions(activity);

        // The full count from 3 down to 0 must be shown before the splash ends.
        assertEquals(List.of("3", "2", "1", "0"), countdown(activity));
        assertOpenedMain(activity);
        String url = backend.baseUrl() + "files/banner.png";
        // The server's picture URL is saved in shared preferences, and the picture is written into
        // ImagePath under its own file name.
        assertEquals(url, SPUtils.get(activity, "adPictureUrl", ""));
        assertTrue(new File(GlobleConstant.ImagePath, "banner.png").isFile());
        // 0xFF2E7D32 is the pixel at (1, 1) of the banner.png served from ShopBackend.DATA_DIR.
        assertEquals(0xFF2E7D32, banner(activity).getPixel(1, 1));
    }

    @Test
    public void skipStopsTheCountAndOpensMainOncePermissionsAreAnswered() throws Exception {
        WelcomeActivity activity = launch().get();
        waitFor(() -> banner(activity) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Skip is pressed before the permissions are answered. Five more seconds pass, yet the
        // count stays at 3 and only the permission request has been started.
        activity.findViewById(R.id.layout_skip).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_second)).getText().toString());
        assertEquals(PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only after the request is answered does the skip lead on to MainActivity.
        answerPermissions(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertOpenedMain(activity);
    }

    @Test
    public void returningKeepsOneCountAndLeavingEndsIt() throws Exception {
        grantPermissions();
        ActivityController<WelcomeActivity> c = launch();
        WelcomeActivity activity = c.get();
        TextView second = activity.findViewById(R.id.tv_second);
        waitFor(() -> banner(activity) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("3", second.getText().toString());
        c.pause().stop().start().resume(); // home screen and back
        for (int i = 0; i < 20; i++) { // time for a reload the return must not start
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more second must move the display by exactly one step, from 3 to 2, so returning to
        // the activity did not start a second timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("one tick a second", "2", second.getText().toString());

        // Leaving with back and destroying the activity: five seconds later nothing has been
        // started, so the countdown does not outlive the activity.
        activity.onBackPressed();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineTheCountIsCutShortAfterTheFirstTick() throws Exception {
        grantPermissions();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        WelcomeActivity activity = launch().get();

        // Offline, only 3 is shown before MainActivity opens, and no banner is set.
        assertEquals(List.of("3"), countdown(activity));
        assertOpenedMain(activity);
        assertNull(banner(activity));
    }

    @Test
    public void loadFailureAndEmptyListStillCountDownToMain() throws Exception {
        grantPermissions();
        // Without carousel.json the server cannot answer the list request, so the load fails.
        new File(data, "carousel.json").delete();
        WelcomeActivity failed = launch().get();
        assertEquals(List.of("3", "2", "1", "0"), countdown(failed));
        assertOpenedMain(failed);
        assertNull(banner(failed));

        // setUp restores the data files and clears the cache for the second case. OrgId 9 and
        // APPID ttg-empty then ask for a list that the server answers as empty.
        setUp();
        GlobleConstant.OrgId = "9";
        GlobleConstant.APPID = "ttg-empty";
        WelcomeActivity empty = launch().get();
        assertEquals(List.of("3", "2", "1", "0"), countdown(empty));
        assertOpenedMain(empty);
        assertNull(banner(empty));
    }

    @Test
    public void nextLaunchReusesTheSavedBannerFile() throws Exception {
        grantPermissions();
        WelcomeActivity first = launch().get();
        countdown(first);
        // Overwrites the served picture with an 8x8 red PNG. The second launch still shows the
        // first colour, so it used the banner file already saved in ImagePath.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(data, "files/banner.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        WelcomeActivity second = launch().get();
        waitFor(() -> banner(second) != null);
        assertEquals(0xFF2E7D32, banner(second).getPixel(1, 1));
    }

    @Test
    public void whenTheServerFailsTheCacheAnswersListAndPicture() throws Exception {
        grantPermissions();
        WelcomeActivity first = launch().get();
        countdown(first);
        // Removes the list, the served picture and the saved copy, so only HttpData's cache, which
        // the first launch filled, can supply them.
        new File(data, "carousel.json").delete();
        new File(data, "files/banner.png").delete();
        new File(GlobleConstant.ImagePath, "banner.png").delete();

        WelcomeActivity second = launch().get();
        waitFor(() -> banner(second) != null);
        assertEquals(0xFF2E7D32, banner(second).getPixel(1, 1));
        // The picture is written back into ImagePath from the cache.
        assertTrue(new File(GlobleConstant.ImagePath, "banner.png").isFile());
    }
}
