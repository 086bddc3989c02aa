/*
 * Turns WeChat's payment callback into a broadcast and closes at once, without showing anything.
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
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with the result of a payment; it is handed to MainActivity as the
 * GlobleConstant.BroadACTION broadcast "支付返回" with the errcode (0 paid).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK reads the intent and calls onResp with the payment answer.
        WXAPIFactory.createWXAPI(this, WXManagerConstant.APP_Id).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only payment answers go on; any other type is dropped.
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) return;
        Intent intent = new Intent(GlobleConstant.BroadACTION);
        intent.putExtra("message", "支付返回");
        // The SDK's error code: 0 paid, -1 failed, -2 cancelled by the user.
        intent.putExtra("errcode", resp.errCode);
        sendBroadcast(intent);
    }
}
