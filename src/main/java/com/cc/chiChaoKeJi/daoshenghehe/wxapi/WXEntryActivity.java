/*
 * Handles WeChat's callback intent without showing anything. The SDK object reads the intent and
 * calls onReq or onResp. Only a login answer goes on, with all its fields copied into one
 * broadcast intent.
 */
package com.cc.chiChaoKeJi.daoshenghehe.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with its answer to a share or a login. A login answer is handed to
 * MainActivity as the GlobleConstant.BroadACTION broadcast "COMMAND_SENDAUTH".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object is made just for this intent; finish follows so that the activity closes
        // at once.
        WXAPIFactory.createWXAPI(this, WXManagerConstant.APP_Id).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Share answers and every other type end here, so only a login answer is broadcast.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) return;
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        Intent intent = new Intent(GlobleConstant.BroadACTION);
        intent.putExtra("message", "COMMAND_SENDAUTH");
        // errCode 0 means the user granted the login; code is the auth code that WxAuthThread
        // later exchanges with the shop server.
        intent.putExtra("errcode", auth.errCode);
        intent.putExtra("code", auth.code);
        intent.putExtra("state", auth.state);
        intent.putExtra("lang", auth.lang);
        intent.putExtra("country", auth.country);
        intent.putExtra("url", auth.url);
        // Only receivers registered for GlobleConstant.BroadACTION get it, so changing that action
        // breaks the hand-over.
        sendBroadcast(intent);
    }
}
