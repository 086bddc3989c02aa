package com.cc.chiChaoKeJi.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.Model.wxapp_secret_levelOne_Info;
import com.cc.chiChaoKeJi.chichaolibrary.pullablecontent.pullableview.PullableWebView;
import com.cc.chiChaoKeJi.shopbackend.ShopBackend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static ShopBackend backend;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new ShopBackend();
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        GlobleConstant.home_url = backend.baseUrl() + "index.html";
        GlobleConstant.UpdateUrl = backend.baseUrl() + "app/version";
        GlobleConstant.APPID = "ttg-app";
        GlobleConstant.ImagePath = folder.newFolder().getAbsolutePath();
        installedVersion(2); // the server's latest: no update offered unless a test says so
    }

    private static void installedVersion(int versionCode) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Writes versionCode straight into the shadow package manager's stored PackageInfo, so the
        // activity compares this value with the server's version.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = versionCode;
    }

    private static MainActivity launch() {
        // setup() runs create, start and resume, so the home page load and the update check begin
        // during launch.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static PullableWebView web(MainActivity a) {
        return a.findViewById(R.id.content_view);
    }

    private static WebViewClient client(MainActivity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    /** The page's bridge call, as the page's script sends it. */
    private static void bridge(MainActivity a, String type, String json) throws Exception {
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "jockey://" + type + "/1?" + URLEncoder.encode(json, "UTF-8")));
    }

    /** Runs the main looper until the background work has answered. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle() runs only tasks already due without moving the clock; the sleep lets
            // background threads post their answers.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean updateChecked(MainActivity a) throws Exception {
        // Reads the private checkupdate field. The tests expect it to be false while an update
        // offer or install is pending, and true once the check has settled.
        Field f = MainActivity.class.getDeclaredField("checkupdate");
        f.setAccessible(true);
        return f.getBoolean(a);
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // A press at x 50, then four moves in equal steps 10 ms apart, then a release at t+50. For
        // example, 100 to 500 moves through 200, 300, 400 and 500.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    private static int imageRes(ImageView view) {
        // The resource id the shadow recorded for the drawable, compared with R.mipmap ids or
        // turned into an entry name.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // WebResourceRequest is an interface, so a dynamic proxy answers getUrl and isForMainFrame
        // and returns null for every other method.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    private static WebResourceError error(int code) {
        // Anonymous subclass that reports a fixed error code and description.
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test
    public void mainPageLoadsHomeWithCookiesAndRetryReloadsAfterConnectError() {
        MainActivity a = launch();
        assertEquals(GlobleConstant.home_url, shadowOf(web(a)).getLastLoadedUrl());
        // The cookie store must already hold appStart=android for the home URL right after launch.
        assertTrue(CookieManager.getInstance().getCookie(GlobleConstant.home_url).contains("appStart=android"));

        View empty = a.findViewById(R.id.layout_empty_content);
        assertEquals(View.GONE, empty.getVisibility());
        // A failed sub-resource (isForMainFrame false) must leave the empty layout hidden; only
        // the main-frame failure that follows shows it.
        client(a).onReceivedError(web(a), request(backend.baseUrl() + "files/none.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("a picture's failure leaves the page", View.GONE, empty.getVisibility());
        client(a).onReceivedError(web(a), request(GlobleConstant.home_url, true), error(WebViewClient.ERROR_CONNECT));
        assertEquals(View.VISIBLE, empty.getVisibility());
        ImageView retry = a.findViewById(R.id.empty_image);
        // Under the default qualifiers the retry picture is retry_en, as in the en-rUS case of
        // retryImageFollowsTheSystemLanguage.
        assertEquals(R.mipmap.retry_en, imageRes(retry));
        retry.performClick();
        // Tapping retry reloads the WebView once and hides the empty layout again.
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void pullDownReloadsTheCurrentPageAndHoldsUntilItFinishes() {
        MainActivity a = launch();
        PullableWebView web = web(a);
        String page = backend.baseUrl() + "goods.html";
        // onPageStarted gives the activity the current page before loadUrl records it. The cookies
        // are then cleared, so the refresh has to set them again.
        client(a).onPageStarted(web, page, null);
        web.loadUrl(page);
        CookieManager.getInstance().removeAllCookies(null);

        // Pulling down by 400 px reloads the current page with its cookies and keeps the WebView
        // shifted down until onPageFinished.
        drag(a.findViewById(R.id.refresh_view), 100, 500);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue("reloaded with the cookies", CookieManager.getInstance().getCookie(page).contains("appStart=android"));
        assertTrue("held while refreshing", web.getTranslationY() > 0);
        client(a).onPageFinished(web, page);
        assertEquals(0f, web.getTranslationY(), 0f);

        drag(a.findViewById(R.id.refresh_view), 500, 100);
        assertEquals("no load more on the main page", 0f, web.getTranslationY(), 0f);
    }

    @Test
    public void backKeyWalksTheWebHistoryThenLeaves() {
        MainActivity a = launch();
        // With history, back goes back one page and the activity stays open; without history, back
        // finishes the activity.
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void addBackButtonShowsTheTitleBarAndBackButtonReturns() throws Exception {
        MainActivity a = launch();
        String send = backend.baseUrl() + "detail.html", back = backend.baseUrl() + "list.html";
        // addBackButton carries backUrl, titleColor, titlecontent, titlelogoimage and sendUrl. The
        // activity loads sendUrl, shows the title bar tinted with titleColor, and fetches the logo
        // in the background, hence the wait on the logo.
        bridge(a, "addBackButton", "{\"backUrl\":\"" + back + "\",\"titleColor\":\"#FF8800\",\"titlecontent\":\"商品详情\","
                + "\"titlelogoimage\":\"" + backend.baseUrl() + "files/banner.png\",\"sendUrl\":\"" + send + "\"}");
        View bar = a.findViewById(R.id.BackTitleLayout);
        ImageView logo = a.findViewById(R.id.BackTitleLogoView);
        waitFor(() -> logo.getDrawable() != null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0xFFFF8800, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals("商品详情", ((TextView) a.findViewById(R.id.BackTitle)).getText().toString());
        assertEquals(send, shadowOf(web(a)).getLastLoadedUrl());

        // The back button loads backUrl and hides the bar.
        a.findViewById(R.id.BackButton).performClick();
        assertEquals(back, shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(View.GONE, bar.getVisibility());

        // An unparsable titleColor with no backUrl or logo must still show the bar, and
        // hideBackButton hides it. Both steps are waited for because the bridge's handler answers
        // off the main thread.
        bridge(a, "addBackButton", "{\"titleColor\":\"no colour\",\"titlecontent\":\"T\",\"sendUrl\":\"" + send + "\"}");
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        bridge(a, "hideBackButton", "{}");
        waitFor(() -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void downloadPicSavesTheImageToTheGallery() throws Exception {
        // Saved pictures go to DCIM/Camera on external storage, and that folder must exist first.
        File camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        camera.mkdirs();
        new File(GlobleConstant.ImagePath, "banner.png").createNewFile(); // kept by an earlier share
        MainActivity a = launch();
        bridge(a, "jacall", "{\"key\":\"downloadPic\",\"iconurl\":\"" + backend.baseUrl() + "files/banner.png\"}");
        // The non-empty file in DCIM/Camera shows that the download was saved, not the empty
        // banner.png left in ImagePath.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(camera, "banner.png").length() > 0);

        // Clearing the toast lets waitFor see only the toast raised by the next call.
        ShadowToast.reset();
        // A picture the server does not have gives the empty-content toast instead.
        bridge(a, "jacall", "{\"key\":\"downloadPic\",\"iconurl\":\"" + backend.baseUrl() + "files/none.png\"}");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片内容为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // An installed version below the server's makes the activity offer an update in a dialog.
        installedVersion(1);
        MainActivity a = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting without install permission opens the unknown-sources settings screen for a
        // result, and the check stays unsettled.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertFalse(updateChecked(a));

        // Once installs are allowed and the settings screen returns OK, the APK is downloaded into
        // cache/update/update.apk and an install intent with the package-archive type is started.
        // The downloaded bytes must equal the server's file.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(a.getCacheDir(), "update/update.apk");
        assertArrayEquals(Files.readAllBytes(new File(ShopBackend.DATA_DIR, "files/update.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertTrue(updateChecked(a));
    }

    /** The host's WebView provider (absent under Robolectric): parses a chooser's result as the WebView does. */
    private static void webViewProviderParsesChooserResults() throws Exception {
        // These framework classes are hidden from the SDK, so they are loaded by name.
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        // Statics proxy: parseFileChooserResult returns the data Uri of an OK result that carries
        // an intent, and null otherwise; every other method returns null.
        Object parse = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics}, (p, m, args) ->
                m.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        Object instance = Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider},
                (p, m, args) -> m.getName().equals("getStatics") ? parse : null);
        // WebView code that asks WebViewFactory for its provider gets this proxy once it is stored
        // in the static field.
        Field f = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        f.setAccessible(true);
        f.set(null, instance);
    }

    @Test
    public void fileChoosersAnswerThePageAndVideoGoesFullScreen() throws Exception {
        // Must run before launch so that chooser results can be parsed.
        webViewProviderParsesChooserResults();
        MainActivity a = launch();
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        Uri picked = Uri.parse("content://media/external/images/1");
        Uri[][] got = new Uri[1][];
        // onShowFileChooser must return true and start the params' intent for a result. The OK
        // result carrying picked then reaches the page's callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(web(a), v -> got[0] = v, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        }));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        // The older openFileChooser(ValueCallback<Uri>) is found on the activity's client class by
        // reflection, and its callback receives a single Uri.
        Method old = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        old.setAccessible(true);
        Uri[] oldGot = new Uri[1];
        old.invoke(chrome, (ValueCallback<Uri>) v -> oldGot[0] = v);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, oldGot[0]);

        View video = new View(a);
        boolean[] hidden = {false};
        // The custom view is placed in a container that is added to the decor view, and the window
        // gets FLAG_FULLSCREEN. Hiding it detaches that container and runs the callback.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(a.getWindow().getDecorView(), video.getParent().getParent());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        chrome.onHideCustomView();
        assertNull(video.getParent().getParent());
        assertTrue(hidden[0]);
    }

    @Test
    public void refreshIsOffOnTheEditingPagesAndLoadMoreAlways() {
        MainActivity a = launch();
        PullableWebView web = web(a);
        String base = backend.baseUrl();
        // For each of these editing or chat URLs, pull-down is disabled, so a drag leaves the
        // WebView unshifted. The check uses the URL passed to onPageStarted.
        for (String page : new String[]{"v/setHandImg.do", "m?opt=toEditAddress", "v/toAccount.do", "https://x.qiyukf.com/chat",
                "v/bbs/toAddArticle.do", "v/tog/apply.do", "buyNow.do?id=1"}) {
            client(a).onPageStarted(web, base + page, null);
            assertFalse(page, web.canPullDown());
            drag(a.findViewById(R.id.refresh_view), 100, 500);
            assertEquals(page, 0f, web.getTranslationY(), 0f);
        }
        // Other pages allow pull-down, while pull-up stays off here as well.
        client(a).onPageStarted(web, base + "v/goodsDetail.do", null);
        assertTrue(web.canPullDown());
        assertFalse(web.canPullUp());
    }

    @Test
    public void linksGoToTheirAppsAndWebLinksStayInThePage() {
        MainActivity a = launch();
        WebView web = web(a);
        // tel: opens the dialer with the same URI, sms: starts a SENDTO, and an unknown scheme
        // starts ACTION_VIEW of the URI. Each URL is claimed so that the WebView does not load it.
        assertTrue(client(a).shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertTrue(client(a).shouldOverrideUrlLoading(web, "sms:10086"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(client(a).shouldOverrideUrlLoading(web, "weixin://dl/scan"));
        Intent other = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("weixin://dl/scan", other.getDataString());

        String page = backend.baseUrl() + "shop.html";
        // A page on the server is loaded into this WebView, and an unknown jockey call is claimed
        // without starting anything.
        assertTrue(client(a).shouldOverrideUrlLoading(web, page));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue("an unknown bridge call is swallowed", client(a).shouldOverrideUrlLoading(web, "jockey://nothing/1?%7B%7D"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A page on another host is claimed and handed to an ACTION_VIEW intent instead of being
        // loaded.
        assertTrue(client(a).shouldOverrideUrlLoading(web, "https://elsewhere.example/pay.html"));
        assertEquals("an outside page stays out of the bridged page", page, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://elsewhere.example/pay.html", shadowOf(a).getNextStartedActivity().getDataString());

        // A download is handed to an ACTION_VIEW intent for its URL.
        shadowOf(web).getDownloadListener().onDownloadStart(backend.baseUrl() + "files/update.apk", "ua", null, "application/octet-stream", 193);
        Intent download = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(backend.baseUrl() + "files/update.apk", download.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app views a page's inline picture
        // A data: picture must not be intercepted: null lets the WebView load it itself, and
        // checkActivities(true) makes starting an intent that nothing resolves throw.
        assertNull(client(a).shouldInterceptRequest(web, "data:image/png;base64,iVBORw0KGgo="));
    }

    @Test
    public void retryImageFollowsTheSystemLanguage() {
        // Pairs of qualifiers and expected mipmap entries: zh-rCN, zh-rTW and zh-rHK get retry,
        // while zh-rSG and en-rUS get retry_en.
        String[][] picks = {{"zh-rCN", "retry"}, {"zh-rTW", "retry"}, {"zh-rHK", "retry"}, {"zh-rSG", "retry_en"}, {"en-rUS", "retry_en"}};
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView retry = c.get().findViewById(R.id.empty_image);
        for (String[] pick : picks) {
            RuntimeEnvironment.setQualifiers(pick[0]);
            // Pausing and resuming is enough for the activity to pick the picture again after the
            // qualifier change.
            c.pause().resume();
            assertEquals(pick[0], pick[1], c.get().getResources().getResourceEntryName(imageRes(retry)));
        }
    }

    @Test
    public void updateIsOfferedOnlyForANewerVersion() throws Exception {
        // An installed version equal to or above the server's gets no dialog, yet the check still
        // completes.
        for (int installed : new int[]{2, 3}) {
            installedVersion(installed);
            MainActivity a = launch();
            waitFor(() -> {
                try { return updateChecked(a); } catch (Exception e) { throw new RuntimeException(e); }
            });
            assertNull("installed " + installed, ShadowAlertDialog.getLatestAlertDialog());
        }

        installedVersion(1);
        MainActivity declined = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The check stays unsettled while the dialog is shown; declining settles it and starts
        // nothing.
        assertFalse(updateChecked(declined));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updateChecked(declined));
        assertNull(shadowOf(declined).getNextStartedActivity());
    }

    @Test
    public void weChatCodeIsExchangedForTheShopsPageOrItsRefusal() throws Exception {
        MainActivity a = launch();
        String page = backend.baseUrl() + "member.html";
        // Org 8 is answered with the member page plus a token, and org 404 with the refusal toast,
        // which is the last toast when the loop ends.
        for (String org : new String[]{"8", "404"}) {
            bridge(a, "weixinAutoLogin_app", "{\"sendUrl1\":\"" + backend.baseUrl() + "wxLogin.do\",\"sendUrl2\":\"" + page
                    + "\",\"orgId\":\"" + org + "\"}");
            // Reads the private levelOneInfo field to see when the bridge call has stored this
            // round's org.
            Field info = MainActivity.class.getDeclaredField("levelOneInfo");
            info.setAccessible(true);
            waitFor(() -> { // the bridge's handler runs on its own thread
                try { return info.get(a) != null && org.equals(((wxapp_secret_levelOne_Info) info.get(a)).getOrgId()); }
                catch (IllegalAccessException e) { throw new AssertionError(e); }
            });
            // Sends the broadcast the activity listens for, with a successful auth code and the
            // expected state; the activity then exchanges the code through sendUrl1.
            a.sendBroadcast(new Intent(GlobleConstant.BroadACTION).putExtra("message", "COMMAND_SENDAUTH")
                    .putExtra("errcode", 0).putExtra("code", "wx-code-1").putExtra("state", WXManagerConstant.authRequestContent));
            // The reset and the filter skip a leftover toast and the no-WeChat toast, so only the
            // answer to this round's code counts.
            ShadowToast.reset();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals("没有安装微信"));
        }
        assertEquals("商城不存在", ShadowToast.getTextOfLatestToast());
        // The org 8 round loaded sendUrl2 with a token query, and the org 404 round loaded nothing
        // after it.
        assertTrue(shadowOf(web(a)).getLastLoadedUrl().startsWith(page + "?token="));
    }
}
