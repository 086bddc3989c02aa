/*
 * Checks that WXAPIManager turns each WXShareWay into the matching WeChat media object, and that
 * when WeChat is absent its checks return false and show a toast. The first test installs
 * WeChatStandIn, shares one content per way through the shared helper, which reads the sent
 * request back, and then opens the app; the second test builds the manager without that install.
 * setUp writes the thumbnail and emoji files into a fresh ImagePath, where the manager looks them
 * up by bare name.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.standin.WeChatStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WXAPIManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        GlobleConstant.ImagePath = folder.newFolder("images").getAbsolutePath();
        // A 300x200 PNG, from which the music and video shares must build a thumbnail.
        Bitmap icon = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(GlobleConstant.ImagePath, "icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The emoji file only begins like a GIF; the emoji test expects its bytes unchanged as
        // thumbData.
        Files.write(new File(GlobleConstant.ImagePath, "smile.gif").toPath(), "GIF89a smile".getBytes("US-ASCII"));
    }

    private static WXMediaMessage shared(WXAPIManager manager, WXShareWay way, String url, String file, int scene)
            throws Exception {
        // Title "T" and description "D" are the same for every way, and the way's name labels a
        // failing assertion.
        assertTrue(way.name(), manager.shareMethod(new ShareContent("T", "D", url, file, -1, way, scene)));
        // The object WeChatStandIn.answer() returns must be a SendMessageToWX.Req that keeps the
        // scene and the message's title and description as given.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChatStandIn.answer();
        assertEquals(scene, req.scene);
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        return req.message;
    }

    @Test
    public void shareMethodHandsTextMusicVideoAppDataAndEmojiToWeChat() throws Exception {
        // Installed before the manager is created; in the other test, without this call,
        // isWXAppInstalled is false.
        WeChatStandIn.install();
        WXAPIManager manager = new WXAPIManager(app);

        // The text share puts the description, not the title, into the text object; scenes 0, 1
        // and 2 are each checked along the way.
        assertEquals("D", ((WXTextObject) shared(manager, WXShareWay.WECHAT_SHARE_WAY_TEXT, null, null, 0).mediaObject).text);
        WXMediaMessage music = shared(manager, WXShareWay.WECHAT_SHARE_WAY_MUSIC, "http://127.0.0.1/a.mp3", "icon.png", 1);
        assertEquals("http://127.0.0.1/a.mp3", ((WXMusicObject) music.mediaObject).musicUrl);
        assertNotNull("thumbnail from ImagePath", music.thumbData);
        WXMediaMessage video = shared(manager, WXShareWay.WECHAT_SHARE_WAY_VIDEO, "http://127.0.0.1/v.mp4", "icon.png", 2);
        assertEquals("http://127.0.0.1/v.mp4", ((WXVideoObject) video.mediaObject).videoUrl);
        assertNotNull(video.thumbData);
        // The app share carries this fixed extInfo, whatever the content holds.
        assertEquals("this is test info",
                ((WXAppExtendObject) shared(manager, WXShareWay.WECHAT_SHARE_WAY_APP, null, null, 0).mediaObject).extInfo);
        WXMediaMessage emoji = shared(manager, WXShareWay.WECHAT_SHARE_WAY_EMOJI, null, "smile.gif", 0);
        File smile = new File(GlobleConstant.ImagePath, "smile.gif");
        assertEquals(smile.getPath(), ((WXEmojiObject) emoji.mediaObject).emojiPath);
        assertArrayEquals(Files.readAllBytes(smile.toPath()), emoji.thumbData);

        assertTrue(manager.openWXApp());
        // Opening WeChat must start an activity in WeChatStandIn.PACKAGE.
        assertEquals(WeChatStandIn.PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void withoutWeChatTheChecksRefuseWithTheirToasts() {
        // Nothing is installed here, so each check fails, and its toast is read right after the
        // call, since getTextOfLatestToast returns only the most recent one.
        WXAPIManager manager = new WXAPIManager(app);

        assertFalse(manager.isWXAppInstalled());
        // In turn, the toasts say that WeChat is not installed, that this version cannot share to
        // Moments, that it cannot pay, and that opening it failed.
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.checkWXTimelineSupported());
        assertEquals("当前微信版本，不支持分享到朋友圈！", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.checkWXPaySupported());
        assertEquals("当前微信版本，不支持微信支付！", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.openWXApp());
        assertEquals("打开微信失败", ShadowToast.getTextOfLatestToast());
    }
}
