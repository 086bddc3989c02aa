/*
 * Hosts the app's web pages in one pull-to-refresh WebView and bridges page scripts to native
 * sharing, image saving, WX payment and login, and a title bar with a back button. Page scripts
 * send named events through Jockey. setJockeyEvents copies their parameters into fields and posts
 * the work to _handler, which starts worker threads for image downloads; those threads report back
 * to _handler as Bundle messages keyed by "value". Payment and login results arrive as
 * GlobleConstant.BroadACTION broadcasts, which the receiver turns into a page reload or a
 * WxAuthThread run. The activity's own page loads go through webViewLoadUrl, which writes the
 * cookie map for the target URL first.
 */
package com.cc.chiChaoKeJi.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper;
import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;
import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.ImageUtil;
import com.cc.chiChaoKeJi.chichaolibrary.NetUtils;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.Model.wxapp_secret_levelOne_Info;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.ShareContent;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXAPIManager;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXPayRequest;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXShareWay;
import com.cc.chiChaoKeJi.chichaolibrary.pullablecontent.PullToRefreshLayout;
import com.cc.chiChaoKeJi.chichaolibrary.pullablecontent.pullableview.PullableWebView;
import com.cc.chiChaoKeJi.main.CommonUtility.AsyncCompleteDelegate;
import com.cc.chiChaoKeJi.main.autoUpdate.AutoUpdate;
import com.finddreams.languagelib.MultiLanguageUtil;
import com.jockeyjs.Jockey;
import com.jockeyjs.JockeyAsyncHandler;
import com.jockeyjs.JockeyImpl;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper.IsEmptyOrWhite;
import static com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper.IsNullOrEmpty;

/**
 * The activity is the click listener for BackButton and empty_image, and it keeps all web view,
 * bridge and dialog state in its own fields.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,View.OnTouchListener {

    private static final String TAG = "MainActivity";

    /**
     * One shared MATCH_PARENT params instance is used twice: for the video view inside
     * FullscreenHolder and for the holder inside the window's decor view, so both fill their
     * parent.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * fullscreenContainer and customView are non-null only while a page's fullscreen custom view
     * is on screen. showCustomView sets them together with customViewCallback, and hideCustomView
     * clears them and then calls back.
     */
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;

    private PullToRefreshLayout refreshview;

    /**
     * newURL is set to GlobleConstant.home_url in initWebView, and it is the page reloaded when
     * the receiver reports a successful payment return.
     */
    private String newURL = null;
    /**
     * sendUrl comes from the addBackButton event and is the page ShowBackContent loads when the
     * title bar appears.
     */
    private String sendUrl;
    /**
     * Despite the request-header comment in onCreate, synCookies writes these pairs as name=value
     * cookies for each URL loaded through webViewLoadUrl; for example, appStart becomes the cookie
     * appStart=android.
     */
    HashMap<String, String> cookies = new HashMap<String, String>();
    private WXAPIManager wxmamager;

    private String wxLoginRequestUrl;

    /**
     * _handler is built while the activity is constructed on the main thread, so it runs on the
     * main looper. Background tasks post their results here as a Bundle whose "value" string picks
     * the branch: share, downloadPic, wxAuthErr, wxAuthComplete or loadTitleLogo.
     */
    private Handler _handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);
            Bundle bundle = message.getData();
            // Senders must put a "value" string in the Bundle, because its text alone selects
            // which branch below runs.
            String event = bundle.getString("value");
            Log.i("mylog", "请求结果为-->" + event);
            // The share branch reads key, url, title, content, shareContentType and filename. The
            // jacall event and networkTask wrote these before posting, and key names the
            // SendMessageToWX scene.
            if(event.equals("share")){
                switch (key){
                    case "WXSceneSession":
                        //分享至好友
                        if(IsEmptyOrWhite(url)){
                            Toast.makeText(MainActivity.this, "分享页面参数为空，分享失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        ShareContent shareContent = null;
                        boolean bResult = false;
                        // shareContentType "1" shares only the downloaded image file. Any other
                        // value, including the empty string jacall substitutes when the parameter
                        // is absent, shares a webpage with title, content and url. A webpage share
                        // passes the launcher icon id only when filename is blank and -1 when a
                        // file is present.
                        switch (shareContentType){
                            case "1":
                                shareContent = new ShareContent(null,
                                        null,
                                        null,
                                        filename,
                                        -1,
                                        WXShareWay.WECHAT_SHARE_WAY_PICTURE,
                                        SendMessageToWX.Req.WXSceneSession);
                                bResult = wxmamager.shareMethod(shareContent);
                                break;
                            default:
                                shareContent = new ShareContent(title,
                                        content,
                                        url,
                                        filename,
                                        IsEmptyOrWhite(filename)?R.mipmap.ic_launcher:-1,
                                        WXShareWay.WECHAT_SHARE_WAY_WEBPAGE,
                                        SendMessageToWX.Req.WXSceneSession);
                                bResult = wxmamager.shareMethod(shareContent);
                                break;
                        }
                        // There is one retry: the thumbnail file is dropped and the launcher icon
                        // takes its place, so a bad image file does not block the share. A second
                        // failure only shows a toast.
                        if(!bResult){
                            //分享失败
                            shareContent.setFilename(null);
                            shareContent.setPictureId(R.mipmap.ic_launcher);//设置一个默认缩略图ID
                            bResult = wxmamager.shareMethod(shareContent);
                        }
                        if(!bResult){
                            Toast.makeText(MainActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // The timeline scene mirrors the session scene, but it first asks wxmamager
                    // whether timeline sharing is supported and returns without a message when it
                    // is not.
                    case "WXSceneTimeline":
                        //分享至朋友圈
                        //检查微信是否安装并支持朋友圈分享
                        if(!wxmamager.checkWXTimelineSupported())return;
                        if(IsEmptyOrWhite(url)){
                            Toast.makeText(MainActivity.this, "分享页面参数为空，分享失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        ShareContent shareContent4Timeline = null;
                        boolean bResult4Timeline = false;
                        switch (shareContentType){
                            case "1":
                                shareContent4Timeline = new ShareContent(null,
                                        null,
                                        null,
                                        filename,
                                        -1,
                                        WXShareWay.WECHAT_SHARE_WAY_PICTURE,
                                        SendMessageToWX.Req.WXSceneTimeline);
                                bResult4Timeline = wxmamager.shareMethod(shareContent4Timeline);
                                break;
                            default:
                                shareContent4Timeline = new ShareContent(title,
                                        content,
                                        url,
                                        filename,
                                        IsEmptyOrWhite(filename)?R.mipmap.ic_launcher:-1,
                                        WXShareWay.WECHAT_SHARE_WAY_WEBPAGE,
                                        SendMessageToWX.Req.WXSceneTimeline);
                                bResult4Timeline = wxmamager.shareMethod(shareContent4Timeline);
                                break;
                        }
                        if(!bResult4Timeline){
                            //分享失败
                            shareContent4Timeline.setFilename(null);
                            shareContent4Timeline.setPictureId(R.mipmap.ic_launcher);//设置一个默认缩略图ID
                            bResult4Timeline = wxmamager.shareMethod(shareContent4Timeline);
                        }
                        if(!bResult4Timeline){
                            Toast.makeText(MainActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // The favorite scene uses the same build, send and single retry as the session
                    // scene; only the scene constant differs.
                    case "WXSceneFavorite":
                        //分享至微信收藏
                        if(IsEmptyOrWhite(url)){
                            Toast.makeText(MainActivity.this, "分享页面参数为空，分享失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        ShareContent shareContent4WXFavorite = null;
                        boolean bResult4WXFavorite = false;
                        switch (shareContentType){
                            case "1":
                                shareContent4WXFavorite = new ShareContent(null,
                                        null,
                                        null,
                                        filename,
                                        -1,
                                        WXShareWay.WECHAT_SHARE_WAY_PICTURE,
                                        SendMessageToWX.Req.WXSceneFavorite);
                                bResult4WXFavorite = wxmamager.shareMethod(shareContent4WXFavorite);
                                break;
                            default:
                                shareContent4WXFavorite = new ShareContent(title,
                                        content,
                                        url,
                                        filename,
                                        IsEmptyOrWhite(filename)?R.mipmap.ic_launcher:-1,
                                        WXShareWay.WECHAT_SHARE_WAY_WEBPAGE,
                                        SendMessageToWX.Req.WXSceneFavorite);
                                bResult4WXFavorite = wxmamager.shareMethod(shareContent4WXFavorite);
                                break;
                        }
                        if(!bResult4WXFavorite){
                            //分享失败
                            shareContent4WXFavorite.setFilename(null);
                            shareContent4WXFavorite.setPictureId(R.mipmap.ic_launcher);//设置一个默认缩略图ID
                            bResult4WXFavorite = wxmamager.shareMethod(shareContent4WXFavorite);
                        }
                        if(!bResult4WXFavorite){
                            Toast.makeText(MainActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // A key that names none of the three scenes ends here with a toast, and
                    // nothing is sent.
                    default:
                        Toast.makeText(MainActivity.this, "未知的分享类型，分享失败", Toast.LENGTH_LONG).show();
                        break;
                }
            }else if(event.equals("downloadPic")){
                // saveresult is the value ImageUtil.saveBmp2Gallery returned inside networkTask.
                boolean saveresult = bundle.getBoolean("saveresult");
                if(saveresult){
                    Toast.makeText(MainActivity.this, "图片保存成功", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(MainActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
                }

                // Both dialogs are closed whichever one was opened. mProcessAlertDialog is
                // null-checked because only showRoundProcessAlertDialog creates it.
                if(mProcessAlertDialog != null && mProcessAlertDialog.isShowing()){
                    mProcessAlertDialog.dismiss();
                }
                hideRoundProgressDialog();
            }else if(event.equals("wxAuthErr")){
                // msg carries the text shown in the toast.
                String msg = bundle.getString("msg");
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();

                if(mProcessAlertDialog != null && mProcessAlertDialog.isShowing()){
                    mProcessAlertDialog.dismiss();
                }
                hideRoundProgressDialog();
            }else if(event.equals("wxAuthComplete")){
                // On wxAuthComplete, the Bundle's msg field holds the page URL to open, and it is
                // loaded with the cookie map like any other page. An exception here is only
                // printed, so the toast and the dialog cleanup below still run.
                String targeturl = bundle.getString("msg");
                try{
                    webViewLoadUrl(targeturl, cookies);
                }catch (Exception e){
                    e.printStackTrace();
                }
                Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_LONG).show();

                if(mProcessAlertDialog != null && mProcessAlertDialog.isShowing()){
                    mProcessAlertDialog.dismiss();
                }
                hideRoundProgressDialog();
            }else if(event.equals("loadTitleLogo")){
                // loadTitleLogoNetworkTask set backTitleLogoFilename just before posting this
                // message, so the bitmap is read from the file that task saved.
                Bitmap bitmap = ImageUtil.getLocalBitmap(backTitleLogoFilename);
                backTitleLogoView.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * The receiver takes GlobleConstant.BroadACTION broadcasts carrying a "message" text and an
     * "errcode" int, and it acts on two messages: the payment return and COMMAND_SENDAUTH.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The IntentFilter already limits delivery to this action; this check drops anything
            // else that reaches onReceive.
            if(!action.equals(GlobleConstant.BroadACTION))return;

            String message = intent.getStringExtra("message");
            // A broadcast without errcode reads as 0, and a blank message is ignored on the next
            // line.
            int errcode = intent.getIntExtra("errcode", 0);

            if(IsEmptyOrWhite(message)) return;
            // After a payment return with ERR_OK, the web view reloads newURL, which is the home
            // URL set in initWebView. Other codes leave the current page as it is.
            if(message.equals("支付返回")){
                if(errcode == BaseResp.ErrCode.ERR_OK){
                    webViewLoadUrl(newURL, cookies);
                }
            }else if(message.equals("COMMAND_SENDAUTH")){
                // For COMMAND_SENDAUTH, only ERR_OK continues the login. Each other listed code
                // shows its own toast, and unlisted codes are ignored.
                switch (errcode){
                    case BaseResp.ErrCode.ERR_OK:
                        String code = intent.getStringExtra("code"); //即为所有需要保存的auth_code
                        String state = intent.getStringExtra("state");
                        String lang = intent.getStringExtra("lang");
                        String country = intent.getStringExtra("country");
                        String targeturl = intent.getStringExtra("url");
                        //验证随机字符串是否一致
                        if(!state.equals(WXManagerConstant.authRequestContent)){
                            CustomLogManager.LogWrite("微信会员自动登陆，验证字符错误");
                            return;
                        }
                        // WxAuthThread receives the code, state, lang, country, target url, the
                        // levelOneInfo stored by the weixinAutoLogin_app event, and _handler to
                        // report on. It runs on its own thread while the progress dialog shows,
                        // and _handler's wxAuthErr and wxAuthComplete branches close that dialog.
                        WxAuthThread wxAuthThread = new WxAuthThread();
                        wxAuthThread.setCode(code);
                        wxAuthThread.setState(state);
                        wxAuthThread.setLang(lang);
                        wxAuthThread.setCountry(country);
                        wxAuthThread.setUrl(targeturl);
                        wxAuthThread.setLevelOneInfo(levelOneInfo);
                        wxAuthThread.setProcessHandler(_handler);
                        new Thread(wxAuthThread).start();
                        showRoundProgressDialog(MainActivity.this, R.layout.loading_process_dialog_color);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        Toast.makeText(MainActivity.this, "用户点击取消并返回", Toast.LENGTH_SHORT).show();
                        break;
                    case BaseResp.ErrCode.ERR_COMM:
                        Toast.makeText(MainActivity.this, "普通错误类型", Toast.LENGTH_SHORT).show();
                        break;
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                        Toast.makeText(MainActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        Toast.makeText(MainActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        Toast.makeText(MainActivity.this, "微信不支持", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }

    };

    /**
     * networkTask runs on a worker thread started by the jacall event; it reads key and iconurl
     * from fields and writes filename. For downloadPic it always downloads, saves to the gallery
     * and posts downloadPic. For a share key it downloads only when the cached file is missing,
     * then posts share. For example, key WXSceneSession with the icon already cached skips
     * getImage and posts share at once.
     */
    Runnable networkTask = new Runnable() {

        @Override
        public void run() {
            // 在这里进行 http request.网络请求相关操作

            filename = ImageUtil.getFileName(iconurl);
            if(key.equals("downloadPic") || !ImageUtil.IsFileExist(filename))
            {
                Bitmap bitmap = ImageUtil.getImage(iconurl);
                if(key.equals("downloadPic")){
                    // A failed download or blank filename ends a downloadPic request with a toast
                    // and no message, so _handler's downloadPic branch and its dialog cleanup do
                    // not run.
                    if(bitmap == null || IsEmptyOrWhite(filename)){
                        // Toast 只能在主线程显示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "图片内容为空", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    boolean bresult  = ImageUtil.saveBmp2Gallery(bitmap, filename, MainActivity.this);

                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("value","downloadPic");
                    data.putBoolean("saveresult",bresult);
                    msg.setData(data);
                    _handler.sendMessage(msg);
                    return;
                }else{
                    // For shares, the bitmap is cached under filename, so a later share with the
                    // same icon URL skips the download.
                    ImageUtil.saveBitmap(bitmap, filename);
                }
            }

            // Every share key reaches this point, whether or not a new download happened, and
            // _handler then builds and sends the share.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value","share");
            msg.setData(data);
            _handler.sendMessage(msg);
        }

    };

    /**
     * loadTitleLogoNetworkTask runs on a worker thread started after addBackButton. A blank logo
     * address sets backTitleLogoFilename to null; otherwise the image is downloaded and saved
     * under its derived file name. Either way it posts loadTitleLogo, so _handler sets the logo
     * view on the main thread.
     */
    Runnable loadTitleLogoNetworkTask = new Runnable() {

        @Override
        public void run() {
            // 在这里进行 http request.网络请求相关操作
            if(IsEmptyOrWhite(backTitleLogocontent)){
                backTitleLogoFilename = null;
            }else {
                backTitleLogoFilename = ImageUtil.getFileName(backTitleLogocontent);
                Bitmap bitmap = ImageUtil.getImage(backTitleLogocontent);
                ImageUtil.saveBitmap(bitmap, backTitleLogoFilename);
            }

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value","loadTitleLogo");
            msg.setData(data);
            _handler.sendMessage(msg);
        }

    };

    /**
     * key through shareContentType hold the last jacall parameters. networkTask and the share
     * branch read them later, so a second jacall that arrives before the first share is sent
     * replaces what that share uses.
     */
    private String key = null;
    private String url = null;
    private String iconurl = null;
    /**
     * networkTask writes filename from iconurl, and the share branch reads it.
     */
    private String filename = null;
    private String title = null;
    private String content = null;
    private String shareContentType = null;
    private Jockey jockey;

    /**
     * The addBackButton event fills the back-title fields, and they drive ShowBackContent, the
     * logo task and the BackButton click.
     */
    private View backTitleLayout;
    private String backUrl;
    private String backTitlecolor;
    private String backTitlecontent;
    private String backTitleLogocontent;
    private String backTitleLogoFilename;
    private ImageButton backButton;
    private AppCompatTextView backTitleView;
    private AppCompatImageView backTitleLogoView;

    /**
     * The weixinAutoLogin_app event builds levelOneInfo, and the receiver hands it to WxAuthThread
     * when COMMAND_SENDAUTH arrives, so that event must come first.
     */
    private wxapp_secret_levelOne_Info levelOneInfo;

    private boolean bPermission = false;
    /**
     * WRITE_PERMISSION_REQ_CODE and REQUEST_SELECT_FILE share the value 100 but return on
     * different callbacks: the first through onRequestPermissionsResult, the second through
     * onActivityResult.
     */
    private final int WRITE_PERMISSION_REQ_CODE=100;
    /**
     * uploadMessage holds the pending Lollipop-and-up file chooser callback, and mUploadMessage
     * holds the older single-Uri one. onActivityResult answers each once and then clears it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;
    public static final int REQUEST_SELECT_FILE=100;
    private final static int FILE_SELECT_CODE=1;

    private final static String JS_FUNCTION="android";
    /**
     * checkupdate becomes true either when there is no network at start or when the AutoUpdate
     * completion delegate runs.
     */
    private boolean checkupdate = false;
    private PullableWebView webView;
    private ProgressBar progressBar1;
    private FrameLayout layout_empty_content;
    /**
     * mProgressDialog is the login progress dialog, and mProcessAlertDialog is the dialog from
     * showRoundProcessAlertDialog. _handler closes both after a save or login result.
     */
    private Dialog mProgressDialog;
    private Dialog mProcessAlertDialog;
    private ImageView empty_image;

    /**
     * maxedHeight is refreshed with the display height on each window focus change.
     */
    private int maxedHeight;
    private AutoUpdate updateobj;

    /**
     * The screen is built in a fixed order: cookie map, WX manager, title bar, the pull-to-refresh
     * web view, then initWebView, which already starts the home page load. The update check and
     * the receiver registration come last.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_main);

        //webview默认的请求头
        cookies.put("addBackButton","1");
        cookies.put("test","2");
        cookies.put("appStart","android");

        wxmamager = new WXAPIManager(this);

        backTitleLayout = findViewById(R.id.BackTitleLayout);
        backTitleLogoView = (AppCompatImageView) findViewById(R.id.BackTitleLogoView);
        backTitleView = (AppCompatTextView)findViewById(R.id.BackTitle);
        backButton = (ImageButton)findViewById(R.id.BackButton);
        backButton.setOnClickListener(this);
        hardwareAccelerate();

        refreshview = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
        refreshview.setOnRefreshListener(new MyListener());
        webView = (PullableWebView) findViewById(R.id.content_view);
        // Pull-up starts off for the web view; pull-down is decided per page in onPageStarted.
        webView.setDefaultcanPullUp(false);
        progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
        layout_empty_content = (FrameLayout)findViewById(R.id.layout_empty_content);
        empty_image = (ImageView) findViewById(R.id.empty_image);
        empty_image.setOnClickListener(this);

        initWebView();
        checkAutoUpdate();

        //注册自定义消息广播接收器
        IntentFilter filter = new IntentFilter(GlobleConstant.BroadACTION);
        // The receiver is registered here and unregistered in onDestroy, so payment and login
        // results are received only while the activity exists.
        registerReceiver(receiver, filter);
    }


    /**
     * onStart runs on every return to the foreground. Each time, Jockey's default instance is
     * attached to the web view again with a fresh MyWebViewClient, and setJockeyEvents registers
     * its handlers again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        jockey = JockeyImpl.getDefault();
        jockey.configure(webView);
        jockey.setWebViewClient(new MyWebViewClient());
        setJockeyEvents();
    }

    @Override
    protected void onDestroy() {

        //注销广播接收器
        unregisterReceiver(receiver);

        // The web view is destroyed after the receiver is removed and before super.onDestroy.
        if(webView != null) webView.destroy();

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // empty_image is the retry tap on the offline layer: it reloads the current page and hides
        // the layer. BackButton loads backUrl when the page supplied one, and hides the title bar
        // either way.
        switch (view.getId()){
            case R.id.empty_image:
                webView.reload();
                layout_empty_content.setVisibility(View.GONE);
                break;
            case R.id.BackButton:
                if(!IsEmptyOrWhite(backUrl)){
                    webViewLoadUrl(backUrl, cookies);
                }
                HideBackContent();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.getId();
        // Returning false leaves the touch unconsumed for other handlers.
        return false;
    }

    private void setStatusBarVisibility(boolean visible) {
        // setFlags applies flag under the FULLSCREEN mask: visible passes 0, which clears the bit,
        // and hidden passes the bit, which sets it.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    //初始化WebView
    private void initWebView() {
        // Below KitKat, images stay off for the first load and onPageFinished turns them on, so
        // text renders before images download. KitKat and later load images at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        System.out.println("web  UserAgent===="+webView.getSettings().getUserAgentString());
        // The app cache lives in the app's cache directory and is capped at 5*1024*1024 =
        // 5,242,880 bytes.
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        webView.getSettings().setAppCacheMaxSize(5*1024*1024);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.requestFocusFromTouch();
        // MyWebViewClient is set here for the first load; onStart later hands Jockey another
        // instance.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // Downloads are not fetched in the web view. The URL goes to whichever app handles
        // ACTION_VIEW for it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // The cache mode is set from current connectivity before the first load, and again on each
        // navigation in shouldOverrideUrlLoading.
        initCacheMode();

        // The home URL is kept in newURL so a successful payment return can reload it.
        newURL = GlobleConstant.home_url;
        webViewLoadUrl(newURL, cookies);
    }

    @Override
    public void onBackPressed() {
        if (null == webView)
            super.onBackPressed();

        // Back walks the web view's history before leaving the activity, and the title bar is
        // hidden in both cases.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
        HideBackContent();
    }

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        getWindow().getDecorView();
        // The holder goes on top of everything in the decor view, so the web view stays underneath
        // unchanged. customView marks the shown state until hideCustomView.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        fullscreenContainer = new FullscreenHolder(this);
        fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
        customView = view;
        //false状态栏消失，true状态出现
        setStatusBarVisibility(false);
        customViewCallback = callback;
    }

    private void hideCustomView() {
        // With no custom view shown this returns at once, so a repeated hide call does nothing.
        if (customView == null) {
            return;
        }

        setStatusBarVisibility(true);
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        // The WebChromeClient callback is told the view is gone only after the holder is detached
        // and the status bar restored.
        customViewCallback.onCustomViewHidden();
        webView.setVisibility(View.VISIBLE);
    }

    //全屏容器界面
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // The holder has a black background, and returning true consumes every touch the video
            // view leaves, so taps never fall through to the page beneath.
            return true;
        }
    }

    /**
     * MyWebChromeClient feeds the top progress bar, sends page file inputs to the system chooser,
     * and shows or hides fullscreen custom views through showCustomView and hideCustomView.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            try{
                // At 100 the bar is hidden; any lower value shows it again and sets its progress,
                // so 40 arriving after a finished load makes it visible at 40. Exceptions are
                // logged, so a progress callback cannot crash the activity.
                if (newProgress == 100) {
                    progressBar1.setVisibility(View.GONE);
                } else {
                    if (progressBar1.getVisibility() == View.GONE)
                        progressBar1.setVisibility(View.VISIBLE);
                    progressBar1.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }catch (Exception e){
                CustomLogManager.LogWrite(e);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_SELECT_CODE);
        }

        public void openFileChooser(ValueCallback uploadMsg,
                                       String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    FILE_SELECT_CODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                       String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    FILE_SELECT_CODE);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A still-pending callback is answered with null before the new one replaces it, so
            // the earlier file input is not left waiting.
            if(uploadMessage != null){
                uploadMessage.onReceiveValue(null);
                uploadMessage=null;
            }
            uploadMessage=filePathCallback;//赋值
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                uploadMessage = null;
                Toast.makeText(MainActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        //视频加载时进程loading
        @Override
        public View getVideoLoadingProgressView() {
            // An empty full-size frame serves as the video loading view, so nothing is drawn while
            // a video buffers.
            FrameLayout frameLayout = new FrameLayout(MainActivity.this);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            showCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }

    /**
     * MyWebViewClient decides per page whether pull-down refresh is allowed, ends the refresh when
     * a page finishes, and shows the offline layer on connection errors. It also routes links:
     * dialer and messaging schemes go to other apps, same-host pages load in place, Jockey URLs
     * get default handling, and everything else goes to other apps.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误时由系统默认处理（取消加载）
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A URL containing any listed fragment turns pull-down off, so a pull gesture cannot
            // reload those pages; every other URL turns it back on. For example, a URL containing
            // buyNow.do gets false, and one containing none of the fragments gets true.
            if (url.contains("setHandImg.do") || url.contains("setBackGroundImg.do") || url.contains("opt=toEditAddress")
                    || url.contains("setLiveImg.do") || url.contains("toAccount.do") || url.contains("qiyukf.com")
                    || url.contains("toRegistMemberPage.do") || url.contains("toMemberLoginPage.do") || url.contains("v/toAddMemberAddress.do")
                    || url.contains("v/toUpdateMemberAddress.do") || url.contains("v/toVarietyApply.do")|| url.contains("v/bbs/toAddArticle.do")
                    ||url.contains("v/toConsortiumApply.do")||url.contains("v/tog/apply.do")||url.contains("yunsign.com")
                    ||url.contains("buyNow.do")) {//排除修改资料、发帖等的url
                webView.setDefaultcanPullDown(false);
            }else {
                webView.setDefaultcanPullDown(true);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Images held back before KitKat by initWebView are switched on once the first page
            // finishes.
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
            refreshview.refreshFinish(0);//结束刷新界面
            //播放网页中的音乐
            view.loadUrl("javascript:(function() { var videos = document.getElementsByTagName('audio'); for(var i=0;i<videos.length;i++){videos[i].play();}})()");

            super.onPageFinished(view, url);
            super.onPageFinished(view, url);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            int status = error.getErrorCode();
            // Only main-frame failures of the three connection kinds show the offline layer; a
            // failed image or script leaves the page visible. The layer stays until the user taps
            // empty_image.
            if (request.isForMainFrame() && (status == WebViewClient.ERROR_HOST_LOOKUP
                    || status == WebViewClient.ERROR_CONNECT
                    || status == WebViewClient.ERROR_TIMEOUT)) {
                layout_empty_content.setVisibility(View.VISIBLE);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // This older callback has no request to inspect, so any host lookup, connect or
            // timeout error it receives shows the layer.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
                    || errorCode == WebViewClient.ERROR_CONNECT
                    || errorCode == WebViewClient.ERROR_TIMEOUT) {//HOST_LOOKUP表示host无效。
                layout_empty_content.setVisibility(View.VISIBLE);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Connectivity is checked again on each navigation, so browsing while offline falls
            // back to the cache.
            initCacheMode();

            // tel: opens the dialer with the number filled in rather than placing a call, and sms:
            // opens a compose screen. Both return true so the web view does not try to load them.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            if (url.startsWith("sms:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Only the shop's own pages load here, where the page bridge serves them; outside pages open in the browser.
            if ((url.startsWith("http:") || url.startsWith("https:"))
                    && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(GlobleConstant.home_url).getHost())) {
                view.loadUrl(url);
            }else if (url.startsWith("jockey:")) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                // Any other address, including http links to another host and custom schemes, is
                // offered to other apps. If none can open it, the exception is only printed, and
                // returning true keeps the web view on its current page.
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // This callback runs off the UI thread. http and https requests (both caught by the
            // "http" prefix) and blob: requests load normally. Any other scheme is also sent to an
            // ACTION_VIEW activity, and returning null lets the web view continue its default
            // loading.
            if (url.startsWith("http") || url.startsWith("https")) {
                return super.shouldInterceptRequest(view, url);
            } else if (url.startsWith("blob:")) {
                return super.shouldInterceptRequest(view, url);
            }else{
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    /**
     * MyListener reloads the current page with cookies on pull-down or pull-up, except on the
     * listed editing pages, where nothing is loaded.
     */
    public class MyListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            String url = webView.getUrl();
            // An empty current URL also skips the reload, for example before any page has started.
            if (TextUtils.isEmpty(url) || url.contains("setHandImg.do") || url.contains("setBackGroundImg.do") || url.contains("opt=toEditAddress")
                    || url.contains("setLiveImg.do") || url.contains("toAccount.do")){//排除修改资料的url

            }else {
                webViewLoadUrl(url, cookies);// 执行刷新页面操作
            }
        }

        @Override
        public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
            String url = webView.getUrl();
            if (url.contains("setHandImg.do") || url.contains("setBackGroundImg.do") || url.contains("opt=toEditAddress")
                    || url.contains("setLiveImg.do") || url.contains("toAccount.do")){//排除修改资料的url

            }else {
                webViewLoadUrl(url, cookies);// 执行加载更多操作
            }
        }
    }

    //选择图片或者拍摄图片回调函数
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // REQUEST_SELECT_FILE answers the newer callback; parseResult gives null for a cancelled
        // or failed pick. Clearing uploadMessage lets the next chooser start without a stale
        // callback.
        if(requestCode == REQUEST_SELECT_FILE){
            if(uploadMessage == null)return;
            //选择图片的回调
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        } else if (requestCode == FILE_SELECT_CODE) {
            if (null == mUploadMessage) {
                return;
            }
            // FILE_SELECT_CODE answers the older callback with the single picked Uri, or with null
            // when the pick was cancelled or returned no intent.
            Uri results = null;
            // Check that the response is a good one
            if (intent != null && resultCode == RESULT_OK) {
                results = intent.getData();
            }
            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        }else if (requestCode == AutoUpdate.INSTALL_PERMISSION_REQUEST) {
            updateobj.sendInstallMsg();
        } else {
            Toast.makeText(MainActivity.this, "Failed", Toast.LENGTH_LONG).show();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 判断权限集合
     * return true-表示权限已全部开启 false-表示正在申请缺少的权限
     */
    private boolean checkPublishPermission() {
        // Only the permissions still missing, out of storage write and phone state, are requested,
        // under WRITE_PERMISSION_REQ_CODE. The answer arrives later in onRequestPermissionsResult,
        // so false means "asked", not "denied".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissonItems = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissonItems.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissonItems.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (permissonItems.size() == 0){
                return true;//已经全部拥有
            }else{
                //申请权限
                ActivityCompat.requestPermissions(this, permissonItems.toArray(new String[permissonItems.size()]), WRITE_PERMISSION_REQ_CODE);
                return false;
            }
        } else {
            return true;//系统低于6.0直接执行
        }
    }

    /**
     * 请求权限回调
     *
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 回调数组
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WRITE_PERMISSION_REQ_CODE:
                bPermission = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 硬件加速
     */
    private void hardwareAccelerate() {
        // FLAG_HARDWARE_ACCELERATED is set on the window from API 14 up; older systems keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * 设置缓存模式
     */
    private void initCacheMode() {
        // Online, the web view uses normal cache rules; offline, it serves cached copies even when
        // they are stale and goes to the network only when nothing is cached.
        boolean res = isConnect(this);
        if(res){
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * 检查网络状态
     * @param context
     * @return
     */
    public boolean isConnect(Context context) {
        // Returns true only when an active network exists, reports connected, and its state is
        // CONNECTED. A missing service, no active network, or any exception gives false.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.v("error", e.toString());
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Display height in pixels, refreshed whenever the window gains or loses focus.
        maxedHeight = getMaxedHeight();
    }

    /**
     * 内容区域的绘制高度
     * @return
     */
    private int getAppHeight() {
        // Height of the content view's drawing rect, which excludes the status bar; the Log.e
        // calls only trace the values.
        Rect outRect1 = new Rect();
        getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect1);
        Log.e("WangJ", "View绘制区域顶部-正确方法：" + getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop());
        Log.e("WangJ", "View绘制区域高度：" + outRect1.height());
        return outRect1.height();
    }

    /**
     * 获取最大高度
     * @return
     */
    private int getMaxedHeight() {
        // Full display height in pixels, taken from the default display's metrics.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 获取屏幕尺寸
     */
    private void getScreenSize() {
        // Logs the display height, the visible window frame, the content area and the status bar
        // height; it returns nothing.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        Log.e("WangJ", "屏幕高:" + outMetrics.heightPixels);

        final Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        Log.e("WangJ", "应用区顶部" + outRect.top);
        Log.e("WangJ", "应用区高" + outRect.height());

        Rect outRect1 = new Rect();
        getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect1);
        Log.e("WangJ", "View绘制区域顶部-正确方法：" + getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop());
        Log.e("WangJ", "View绘制区域高度：" + outRect1.height());

        //方法1：获取手机状态栏高度，通过android系统内置资源id
        int result = -1;
        // status_bar_height is looked up as a system dimen, and result stays -1 when the lookup
        // returns id 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.e("WangJ", "状态栏-方法1:" + result);
    }


    /**
     * 显示进度弹窗
     * @param context
     * @param layout
     */
    public void showRoundProcessAlertDialog(Context context,int layout)
    {
        // HOME and SEARCH are reported as handled so they do not reach the dialog. BACK is not
        // handled here and, with setCancelable(true), still cancels it.
        DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // 这里由于BACK为系统预留按键，仍然会得到处理
                if(keyCode ==KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;//已处理
                }
                return false;
            }
        };

        mProcessAlertDialog = new AlertDialog.Builder(context).create();
        mProcessAlertDialog.setOnKeyListener(keylistener);
        mProcessAlertDialog.setCancelable(true);
        mProcessAlertDialog.setCanceledOnTouchOutside(false);
        // setContentView comes after show because an AlertDialog installs its own content when
        // first shown, which would replace a view set earlier.
        mProcessAlertDialog.show();
        mProcessAlertDialog.setContentView(layout);
    }


    /**
     * 微信登陆进度框
     * @param context
     * @param layout
     */
    public void showRoundProgressDialog(Context context, int layout) {
        // Each call creates a new ProgressDialog and replaces mProgressDialog, so
        // hideRoundProgressDialog closes only the latest one. The layout is set after show for the
        // same reason as in showRoundProcessAlertDialog, and it replaces the loading title.
        mProgressDialog = new ProgressDialog(this, R.style.CustomDialog);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle("loading...");
        mProgressDialog.show();
        mProgressDialog.setContentView(layout);
    }

    /**
     * 微信登陆进度框
     */
    public void hideRoundProgressDialog() {
        // Does nothing when no dialog was ever shown or the dialog is already closed.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The retry image is chosen from the system language on each resume: zh_TW, zh_CN or zh_HK
        // use retry, and any other value, such as en_US, uses retry_en.
        String systemLanguage = MultiLanguageUtil.getInstance().getSystemLanguage();
        if(systemLanguage.equals("zh_TW") || systemLanguage.equals("zh_CN") || systemLanguage.equals("zh_HK")){
            empty_image.setImageResource(R.mipmap.retry);
        }else{
            empty_image.setImageResource(R.mipmap.retry_en);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 同步cookies
     */
    public void synCookies(Context context, String url, String value) {
        // value is a whole cookie string such as name=value, set for url; CookieSyncManager is
        // created and synced so older web views persist it.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, value);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 设置cookie
     * @param context
     * @param url
     * @param cookies
     */
    public void synCookies(Context context, String url, HashMap<String, String> cookies) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Each entry with a non-empty key and value becomes one name=value cookie for url, so the
        // map from onCreate gives addBackButton=1, test=2 and appStart=android. Empty pairs are
        // skipped, and a null map writes nothing but still syncs.
        if(cookies != null){
            Iterator iterator = cookies.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry element = (Map.Entry)iterator.next();
                String key = (String) element.getKey();
                String value = (String)element.getValue();
                if(!IsNullOrEmpty(key) && !IsNullOrEmpty(value)){
                    cookieManager.setCookie(url, key+"="+value);
                }
            }
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 获取cookies
     */
    public String getCookies(Context context, String url) {
        // Returns the cookie header string the cookie manager holds for url.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(url);
    }


    /**
     * 移除cookies
     */
    public void removeCookie(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every cookie in the manager, not only those set for one URL.
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 加载具体的页面
     * @param url
     * @param cookies
     */
    private void webViewLoadUrl(String url, HashMap<String, String> cookies) {
        // Cookies are written before loadUrl so the request for url carries them. The home page,
        // back URL, refresh and login target all load through here; same-host links loaded in
        // shouldOverrideUrlLoading and webView.reload do not rewrite cookies.
        synCookies(MainActivity.this, url, cookies);
        webView.loadUrl(url);
    }

    /**
     * 检查自动更新
     */
    private void checkAutoUpdate(){
        // When offline, the check is skipped and checkupdate is marked done at once; updateobj
        // then stays null.
        if (!NetUtils.isConnected(this)) {
            checkupdate = true;
            return;
        }
        updateobj = new AutoUpdate(this);
        // When the update work completes, checkupdate is set through a Handler on the calling
        // thread with zero delay, which means on that thread's next loop turn.
        updateobj.setCompleteDelegate(new AsyncCompleteDelegate(){
            @Override
            public void CompleteWork() {
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        checkupdate = true;
                    }
                }, 0);
            }
        });
        updateobj.ExcuUpdate();
    }

    /**
     * Registers one handler per page event name. Each handler copies its params into Strings,
     * reading a missing key as null, and posts field updates and UI work to _handler.
     */
    public void setJockeyEvents() {
        //Jockey注册交互
        jockey.on("jacall", new JockeyAsyncHandler() {
            @Override
            protected void doPerform(Map<Object, Object> params) {
                // The jacall params are stored in shared fields before networkTask starts, because
                // the task and the share branch both read them from there.
                key = (params.get("key")==null)?null:params.get("key").toString();
                url = (params.get("url")==null)?null:params.get("url").toString();
                iconurl = (params.get("iconurl")==null)?null:params.get("iconurl").toString();
                title = (params.get("title")==null)?null:params.get("title").toString();
                content = (params.get("content")==null)?null:params.get("content").toString();
                // shareContentType defaults to the empty string rather than null, so the switch in
                // _handler never receives null. A blank title or content falls back to the
                // WXManagerConstant defaults.
                shareContentType = (params.get("shareContentType")==null)?"":params.get("shareContentType").toString();
                if(CommonMethodHelper.IsEmptyOrWhite(title)) title = WXManagerConstant.shareTitle;
                if(CommonMethodHelper.IsEmptyOrWhite(content)) content =  WXManagerConstant.shareContent;

                // _handler starts the worker thread, which keeps the image download off the main
                // thread.
                _handler.post(new Runnable() {
                    public void run() {
                        Thread t = new Thread(networkTask);
                        t.start();
                    }
                });
            }
        });

        //Jockey注册交互
        jockey.on("appOrBrowser", new JockeyAsyncHandler() {
            @Override
            protected void doPerform(Map<Object, Object> params) {
                _handler.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        });

        //Jockey注册交互
        jockey.on("weixinAppPay", new JockeyAsyncHandler() {
            @Override
            protected void doPerform(Map<Object, Object> params) {

                // Payment params are copied into finals for the posted Runnable. Only partnerid
                // and prepayid are required; the rest are passed on as found, possibly null.
                String partnerid = (params.get("partnerid")==null)?null:params.get("partnerid").toString();
                String prepayid = (params.get("prepayid")==null)?null:params.get("prepayid").toString();
                String packageStr = (params.get("package")==null)?null:params.get("package").toString();
                String noncestr = (params.get("noncestr")==null)?null:params.get("noncestr").toString();
                String timestamp = (params.get("timestamp")==null)?null:params.get("timestamp").toString();
                String sign = (params.get("sign")==null)?null:params.get("sign").toString();

                final String pay_partnerid = partnerid;
                final String pay_prepayid = prepayid;
                final String pay_package = packageStr;
                final String pay_noncestr = noncestr;
                final String pay_timestamp = timestamp;
                final String pay_sign = sign;

                _handler.post(new Runnable() {
                    public void run() {
                        // When checkWXPaySupported is false nothing happens here; when it is true,
                        // a blank partnerid or prepayid ends the request with a toast. The
                        // receiver's payment-return branch reloads the home page on ERR_OK.
                        if(!wxmamager.checkWXPaySupported()) return;

                        if(IsEmptyOrWhite(pay_partnerid) || IsEmptyOrWhite(pay_prepayid)){
                            Toast.makeText(MainActivity.this, "支付参数为空，支付失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        WXPayRequest request = new WXPayRequest();
                        request.setPartnerid(pay_partnerid);
                        request.setPrepayid(pay_prepayid);
                        request.setPackageStr(pay_package);
                        request.setNoncestr(pay_noncestr);
                        request.setTimestamp(pay_timestamp);
                        request.setSign(pay_sign);

                        wxmamager.PayRequest(request);
                    }
                });
            }
        });

        //Jockey注册交互
        jockey.on("addBackButton", new JockeyAsyncHandler() {
            @Override
            protected void doPerform(Map<Object, Object> params) {

                // backUrl is where BackButton goes, titleColor is a color string for
                // Color.parseColor, titlecontent is the bar text, titlelogoimage is the logo
                // address, and sendUrl is the page loaded when the bar appears.
                String back_url = (params.get("backUrl")==null)?null:params.get("backUrl").toString();
                String back_titlecolor = (params.get("titleColor")==null)?null:params.get("titleColor").toString();
                String back_titlecontent = (params.get("titlecontent")==null)?null:params.get("titlecontent").toString();
                String back_titleLogocontent = (params.get("titlelogoimage")==null)?null:params.get("titlelogoimage").toString();
                String send_url = (params.get("sendUrl")==null)?null:params.get("sendUrl").toString();

                final String m_url = back_url;
                final String m_backTitlecolor = back_titlecolor;
                final String m_backTitlecontent = back_titlecontent;
                final String m_backTitleLogocontent = back_titleLogocontent;
                final String m_sendUrl = send_url;

                _handler.post(new Runnable() {
                    public void run(){
                        // The fields are assigned on the main thread before ShowBackContent runs
                        // and the logo thread starts, so both see this event's values rather than
                        // the previous ones.
                        backUrl = m_url;
                        backTitlecolor = m_backTitlecolor;
                        sendUrl = m_sendUrl;
                        backTitlecontent = m_backTitlecontent;
                        backTitleLogocontent = m_backTitleLogocontent;
                        ShowBackContent();
                        Thread t = new Thread(loadTitleLogoNetworkTask);
                        t.start();
                    }
                });
            }
        });

        //Jockey注册交互
        jockey.on("hideBackButton", new JockeyAsyncHandler() {
            @Override
            protected void doPerform(Map<Object, Object> params) {

                _handler.post(new Runnable() {
                    public void run(){
                        HideBackContent();
                    }
                });
            }
        });

        //Jockey注册交互
        jockey.on("weixinAutoLogin_app", new JockeyAsyncHandler() {
            @Override
            protected void doPerform(Map<Object, Object> params) {

                // A fresh levelOneInfo replaces any earlier one, and the receiver passes it to
                // WxAuthThread when a successful COMMAND_SENDAUTH arrives.
                levelOneInfo = new wxapp_secret_levelOne_Info();
                levelOneInfo.setSendUrl1((params.get("sendUrl1")==null)?null:params.get("sendUrl1").toString());
                levelOneInfo.setSendUrl2((params.get("sendUrl2")==null)?null:params.get("sendUrl2").toString());
                levelOneInfo.setOrgId((params.get("orgId")==null)?null:params.get("orgId").toString());
                levelOneInfo.setCode((params.get("code")==null)?null:params.get("code").toString());
                levelOneInfo.setNavbarId((params.get("navbarId")==null)?null:params.get("navbarId").toString());
                levelOneInfo.setWebIndexId((params.get("webIndexId")==null)?null:params.get("webIndexId").toString());
                levelOneInfo.setMemberLogin((params.get("memberLogin")==null)?null:params.get("memberLogin").toString());


                _handler.post(new Runnable() {
                    public void run() {
                        // wxLogin is called on the main thread; the receiver's COMMAND_SENDAUTH
                        // branch handles login result broadcasts.
                        wxmamager.wxLogin();
                    }
                });
            }
        });
    }

    private void ShowBackContent(){
        try{
            // A null or unparsable titleColor throws. The error is logged and the bar keeps its
            // previous background, while the title text and page load below still go ahead.
            backTitleLayout.setBackgroundColor(Color.parseColor(backTitlecolor));
        }catch(Exception e){
            CustomLogManager.LogWrite(e);
        }
        backTitleView.setText(backTitlecontent);
        backTitleLayout.setVisibility(View.VISIBLE);
        // Showing the bar also loads sendUrl with the cookie map.
        webViewLoadUrl(sendUrl, cookies);
    }

    private void HideBackContent(){
        // Hiding keeps backUrl and the other stored values; the next addBackButton event replaces
        // them.
        backTitleLayout.setVisibility(View.GONE);
    }

}
