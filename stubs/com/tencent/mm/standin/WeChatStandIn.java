package com.tencent.mm.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Stand-in of the WeChat app (package com.tencent.mm) for Robolectric runs; WeChat itself can't be
 * had. install() puts it into the package manager, with a launcher activity; answer() takes the request that the WeChat SDK
 * handed to it by starting its activity and answers by starting the app's wxapi entry activity.
 * Compiled with the tests (it drives Robolectric), not with the app.
 */
public final class WeChatStandIn {
    public static final String PACKAGE = "com.tencent.mm";
    private static Integer nextErrCode;

    private WeChatStandIn() {
    }

    /** Installs com.tencent.mm with the signature the SDK checks and the SDK's own open-SDK level. */
    public static void install() throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                WeChatStandIn.class.getName());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName launcher = new ComponentName(PACKAGE, WeChatStandIn.class.getName());
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, main);
        nextErrCode = null;
    }

    /**
     * The user's choice for the next answer only: 0 pays a payment (else it answers -2, cancelled);
     * a login or a share answers 0 unless set.
     */
    public static void answerNextWith(int errCode) {
        nextErrCode = errCode;
    }

    /**
     * Takes a request that the SDK handed to WeChat, answers it through the app's wxapi activity and
     * runs the app's main looper; returns the request, or null when none reached WeChat.
     */
    public static BaseReq answer() throws ReflectiveOperationException {
        Intent request;
        do {
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (request != null && (request.getComponent() == null
                || !PACKAGE.equals(request.getComponent().getPackageName())));
        if (request == null) return null;
        Bundle extras = request.getExtras();
        BaseReq req;
        BaseResp resp;
        String entry = ".wxapi.WXEntryActivity";
        switch (extras.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                req = new SendMessageToWX.Req(extras);
                resp = new SendMessageToWX.Resp();
                resp.errCode = choice(BaseResp.ErrCode.ERR_OK);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayReq pay = new PayReq();
                pay.fromBundle(extras);
                PayResp paid = new PayResp();
                paid.prepayId = pay.prepayId;
                paid.extData = pay.extData;
                paid.errCode = choice(BaseResp.ErrCode.ERR_USER_CANCEL);
                req = pay;
                resp = paid;
                entry = ".wxapi.WXPayEntryActivity";
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Req auth = new SendAuth.Req(extras);
                SendAuth.Resp login = new SendAuth.Resp();
                login.errCode = choice(BaseResp.ErrCode.ERR_OK);
                login.state = auth.state;
                if (login.errCode == BaseResp.ErrCode.ERR_OK) {
                    login.code = UUID.randomUUID().toString().replace("-", "");
                    login.lang = "zh_CN";
                    login.country = "CN";
                }
                req = auth;
                resp = login;
                break;
            default:
                throw new IllegalStateException("request not answered: " + extras);
        }
        resp.transaction = req.transaction;

        String app = extras.getString("_mmessage_appPackage");
        String content = "weixin://sendresp?appid=" + app;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        Intent intent = new Intent().setClassName(app, app + entry).putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", PACKAGE)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, PACKAGE));
        Robolectric.buildActivity(Class.forName(app + entry).asSubclass(Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return req;
    }

    private static int choice(int otherwise) {
        int errCode = nextErrCode == null ? otherwise : nextErrCode;
        nextErrCode = null;
        return errCode;
    }
}
