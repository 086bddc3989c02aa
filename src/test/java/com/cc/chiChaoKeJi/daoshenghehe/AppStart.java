/*
 * Wires GlobleConstant to a local ShopBackend, then walks the app from launch: the welcome screen
 * is built from the launcher intent, its permission request is answered, and the main looper is
 * stepped until the splash finishes or 20 s pass. The intent the splash started is followed into
 * MainActivity, whose WebView URL, cookies, title bar and retry screen are printed. The backend is
 * stopped on both the early return and the normal end.
 */
package com.cc.chiChaoKeJi.daoshenghehe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.main.MainActivity;
import com.cc.chiChaoKeJi.shopbackend.ShopBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The start (README): runs the shop backend replacement, launches WelcomeActivity as the launcher
 * does, grants the permissions it asks, lets the countdown run into MainActivity and prints what
 * each screen shows. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShopBackend backend = new ShopBackend();
        backend.start();
        // The URLs, org id and app id are all set before any activity is built.
        GlobleConstant.BannerInfoUrl = backend.baseUrl();
        GlobleConstant.home_url = backend.baseUrl() + "files/index.html";
        GlobleConstant.UpdateUrl = backend.baseUrl() + "app/version";
        GlobleConstant.OrgId = "8";
        GlobleConstant.APPID = "ttg-app";
        System.out.println("[start] shop backend at " + backend.baseUrl());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("[splash] permissions asked: " + String.join(", ", asked.requestedPermissions) + " (granted)");
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission comes back granted.
            splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        }
        TextView second = splash.findViewById(R.id.tv_second);
        ImageView banner = splash.findViewById(R.id.bannerImage);
        String last = "";
        // A wall-clock deadline, so the loop ends even if the splash never finishes.
        long end = System.currentTimeMillis() + 20000;
        while (!splash.isFinishing() && System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper by 100 ms and runs whatever falls due; the
            // short sleep below gives other threads real time between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A line is printed only when the countdown text changes, not on every step.
            if (!last.equals(second.getText().toString())) {
                last = second.getText().toString();
                BitmapDrawable shown = (BitmapDrawable) banner.getDrawable();
                System.out.println("[splash] countdown " + last + ", banner "
                        + (shown == null ? "not set" : "set (" + shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight() + ")")
                        + ", skip " + (splash.findViewById(R.id.layout_skip).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
            Thread.sleep(5);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Started intents without a component are skipped, so next ends as the first explicit
        // intent, or null once the queue is empty.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("[splash] finished: " + splash.isFinishing() + ", next: " + (next == null ? "none" : next.getComponent().getClassName()));
        // With no next screen, the backend is stopped here, because the code below is skipped.
        if (next == null) {
            backend.stop();
            return;
        }

        // Built from the intent the splash started, so its extras reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Thirty steps of 100 ms looper time, about 3 s, run before any view is read.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        WebView web = main.findViewById(R.id.content_view);
        // The last URL handed to the WebView, which also serves as the key for the cookie lookup
        // below.
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("[main] WebView url: " + url);
        System.out.println("[main] cookies: " + CookieManager.getInstance().getCookie(url));
        View titleBar = main.findViewById(R.id.BackTitleLayout);
        System.out.println("[main] title bar: " + (titleBar.getVisibility() == View.VISIBLE
                ? "shown, \"" + ((TextView) main.findViewById(R.id.BackTitle)).getText() + "\"" : "hidden"));
        System.out.println("[main] retry screen: " + (main.findViewById(R.id.layout_empty_content).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        backend.stop();
    }
}
