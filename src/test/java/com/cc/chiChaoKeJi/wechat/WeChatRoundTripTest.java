package com.cc.chiChaoKeJi.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.cc.chiChaoKeJi.daoshenghehe.R;
import com.cc.chiChaoKeJi.main.MainActivity;
import com.cc.chiChaoKeJi.shopbackend.ShopBackend;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.standin.WeChatStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/** The page's WeChat bridge events, through WeChat's stand-in and back to the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatRoundTripTest {

    /**
     * A fresh directory for each test, so an icon downloaded by one test can't satisfy another
     * test's file check.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The APPID in force before any test runs; the login test overwrites the static value and
     * tearDown writes this one back.
     */
    private final String appKey = GlobleConstant.APPID;
    private ShopBackend backend;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        GlobleConstant.ImagePath = folder.newFolder("images").getAbsolutePath();
        backend = new ShopBackend();
        backend.start();
        // Set before the activity is built; the pay and login tests expect the WebView to end on
        // this URL.
        GlobleConstant.home_url = backend.baseUrl() + "index.html";
        // offline: the update check stays out of these round trips
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Puts WeChat in place for the app; the last test removes WeChatStandIn.PACKAGE from the
        // package manager to see the app without it.
        WeChatStandIn.install();
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.content_view);
    }

    @After
    public void tearDown() {
        backend.stop();
        // Answers to a login are compared with this static value, and the failing-login test
        // changes it, so it is cleared after every test.
        WXManagerConstant.authRequestContent = "";
        GlobleConstant.APPID = appKey;
    }

    private void bridge(String type, String json) throws Exception {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "jockey://" + type + "/1?" + URLEncoder.encode(json, "UTF-8"));
    }

    /**
     * Polls at most 400 times, 25 ms apart, which is about 10 s. It idles the main looper on each
     * pass so that work the app posts there runs while the test waits. The final assertion fails
     * the test if the condition still doesn't hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void awaitWeChat() throws InterruptedException {
        // The peek leaves the intent queued; the tests expect WeChatStandIn.answer() to take it,
        // since the queue is empty again afterwards.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /**
     * Builds the jacall JSON. The key picks the scene, shareContentType "1" sends a picture and
     * "0" a web page, and iconurl becomes baseUrl + "files/" + icon. Values aren't escaped, so
     * they must not contain quotes.
     */
    private String share(String key, String url, String icon, String type) {
        return "{\"key\":\"" + key + "\",\"url\":\"" + url + "\",\"iconurl\":\"" + backend.baseUrl() + "files/"
                + icon + "\",\"title\":\"T\",\"content\":\"D\",\"shareContentType\":\"" + type + "\"}";
    }

    /**
     * Toasts are reset first, so the wait can't end on a toast left over from an earlier step.
     */
    private String toastAfter(String type, String json) throws Exception {
        ShadowToast.reset();
        bridge(type, json);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void jacallSharesPictureAndWebPageToEachScene() throws Exception {
        // The scene each request carries equals the name's index here: 0, 1 and 2.
        String[] scenes = {"WXSceneSession", "WXSceneTimeline", "WXSceneFavorite"};
        for (int scene = 0; scene < scenes.length; scene++) {
            bridge("jacall", share(scenes[scene], "http://127.0.0.1/goods/1", "banner.png", "1"));
            awaitWeChat();
            SendMessageToWX.Req picture = (SendMessageToWX.Req) WeChatStandIn.answer();
            assertEquals(scene, picture.scene);
            assertNotNull(((WXImageObject) picture.message.mediaObject).imageData);
            assertNotNull(picture.message.thumbData);

            bridge("jacall", share(scenes[scene], "http://127.0.0.1/goods/1", "banner.png", "0"));
            awaitWeChat();
            SendMessageToWX.Req page = (SendMessageToWX.Req) WeChatStandIn.answer();
            assertEquals(scene, page.scene);
            assertEquals("http://127.0.0.1/goods/1", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
            assertEquals("T", page.message.title);
            assertEquals("D", page.message.description);
            assertNotNull("thumbnail of the downloaded icon", page.message.thumbData);
        }
        // The icon is saved under its own name in ImagePath.
        assertTrue(new File(GlobleConstant.ImagePath, "banner.png").isFile());
        // None of the six shares raised a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedShareIsRetriedWithTheDefaultThumbnail() throws Exception {
        // the icon can't be had, so the picture has no image and the SDK refuses the first send
        bridge("jacall", share("WXSceneSession", "http://127.0.0.1/goods/1", "missing.png", "1"));
        awaitWeChat();
        // The only request that reaches WeChat is the retry, and it carries image data from the
        // default thumbnail.
        SendMessageToWX.Req retried = (SendMessageToWX.Req) WeChatStandIn.answer();
        assertNotNull(((WXImageObject) retried.message.mediaObject).imageData);
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jacallToastsWhatItCannotShare() throws Exception {
        assertEquals("分享页面参数为空，分享失败", toastAfter("jacall", share("WXSceneFavorite", "", "banner.png", "0")));
        assertEquals("未知的分享类型，分享失败", toastAfter("jacall", share("WXSceneElse", "http://127.0.0.1/", "banner.png", "0")));
        // Neither rejected share started an activity.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void weixinAppPayReloadsThePageOnlyWhenPaid() throws Exception {
        // An empty partnerid and, on the next line, a missing prepayid are both refused before
        // anything is sent.
        assertEquals("支付参数为空，支付失败", toastAfter("weixinAppPay", "{\"partnerid\":\"\",\"prepayid\":\"wx1\"}"));
        assertEquals("支付参数为空，支付失败", toastAfter("weixinAppPay", "{\"partnerid\":\"p1\"}"));
        assertNull(shadowOf(app).peekNextStartedActivity());

        String order = "{\"partnerid\":\"p1\",\"prepayid\":\"wx1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\","
                + "\"timestamp\":\"1700000000\",\"sign\":\"S1\"}";
        // The checkout page is loaded so that the test can tell whether the app reloads the page
        // after an answer.
        webView.loadUrl("http://127.0.0.1/checkout");
        bridge("weixinAppPay", order);
        awaitWeChat();
        PayReq unpaid = (PayReq) WeChatStandIn.answer();
        assertEquals(WXManagerConstant.APP_Id, unpaid.appId);
        assertEquals("p1", unpaid.partnerId);
        assertEquals("wx1", unpaid.prepayId);
        assertEquals("Sign=WXPay", unpaid.packageValue);
        assertEquals("n1", unpaid.nonceStr);
        assertEquals("1700000000", unpaid.timeStamp);
        assertEquals("S1", unpaid.sign);
        // Without a chosen code the answer isn't a payment, so the page stays on checkout.
        assertEquals("http://127.0.0.1/checkout", shadowOf(webView).getLastLoadedUrl());

        bridge("weixinAppPay", order);
        awaitWeChat();
        // Code 0 makes the next answer a paid one, after which the WebView loads home_url.
        WeChatStandIn.answerNextWith(0);
        WeChatStandIn.answer();
        assertEquals(GlobleConstant.home_url, shadowOf(webView).getLastLoadedUrl());
    }

    private String login(String orgId) {
        return "{\"sendUrl1\":\"" + backend.baseUrl() + "wxLogin.do\",\"sendUrl2\":\"" + backend.baseUrl()
                + "member.html\",\"orgId\":\"" + orgId + "\"}";
    }

    @Test
    public void weixinAutoLoginExchangesTheCodeAndLoadsTheReturnedPage() throws Exception {
        // A static value changed for this test only; tearDown restores it.
        GlobleConstant.APPID = "ttg-app";
        bridge("weixinAutoLogin_app", login("8"));
        awaitWeChat();
        SendAuth.Req auth = (SendAuth.Req) WeChatStandIn.answer();
        assertEquals("snsapi_userinfo", auth.scope);
        // The request's state is the static authRequestContent; the failing-login test shows that
        // an answer is ignored once that value has changed.
        assertEquals(WXManagerConstant.authRequestContent, auth.state);
        // The code is exchanged at sendUrl1 (wxLogin.do), and the page then loads sendUrl2 with a
        // token query.
        await(() -> shadowOf(webView).getLastLoadedUrl().startsWith(backend.baseUrl() + "member.html?token="));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAnswersThatFailLoadNothing() throws Exception {
        // The codes -1 to -5 (that is, -1 - i) map to these toasts in order.
        String[] toasts = {"普通错误类型", "用户点击取消并返回", "发送失败", "授权失败", "微信不支持"};
        for (int i = 0; i < toasts.length; i++) {
            WeChatStandIn.answerNextWith(-1 - i);
            bridge("weixinAutoLogin_app", login("8"));
            awaitWeChat();
            WeChatStandIn.answer();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }

        ShadowToast.reset();
        bridge("weixinAutoLogin_app", login("8"));
        awaitWeChat();
        // Changing the content after the request has gone out makes the answer's state differ. The
        // app then starts no exchange, shows no toast and leaves the WebView on home_url.
        WXManagerConstant.authRequestContent = "another request";
        WeChatStandIn.answer();
        assertNull("no exchange started", ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(GlobleConstant.home_url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withoutWeChatEachEventToastsAndNothingIsSent() throws Exception {
        // With WeChat's package gone, every bridge event below must toast and start nothing.
        shadowOf(app.getPackageManager()).removePackage(WeChatStandIn.PACKAGE);

        assertEquals("分享失败", toastAfter("jacall", share("WXSceneSession", "http://127.0.0.1/", "banner.png", "0")));
        assertEquals("当前微信版本，不支持分享到朋友圈！",
                toastAfter("jacall", share("WXSceneTimeline", "http://127.0.0.1/", "banner.png", "0")));
        assertEquals("当前微信版本，不支持微信支付！", toastAfter("weixinAppPay", "{\"partnerid\":\"p1\",\"prepayid\":\"wx1\"}"));
        assertEquals("没有安装微信", toastAfter("weixinAutoLogin_app", "{}"));
        // Each toastAfter resets the toasts, so this checks that the last event showed exactly one
        // toast.
        assertEquals("one toast", 1, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
