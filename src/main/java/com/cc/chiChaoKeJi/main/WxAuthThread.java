/*
 * The caller fills the fields through the setters and then runs this on a worker thread. run makes
 * one blocking HTTP POST. Its outcome reaches the caller only as messages to processHandler, each
 * carrying "value" and "msg" in its data Bundle. Each path, the failure paths included, sends one
 * message.
 */
package com.cc.chiChaoKeJi.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper;
import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;
import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.StreamTool;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.Model.wxapp_secret_levelOne_Info;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exchanges a WeChat login's auth code with the shop server: posts the code with the page's
 * level-one info (form fields) to its sendUrl1, which answers JSON {"success": true, "token"} or
 * {"success": false, "msg"}; then tells the handler "wxAuthComplete" with the page to load
 * (sendUrl2 with the token), or "wxAuthErr" with a message.
 */
public class WxAuthThread implements Runnable {
    /**
     * code, state, lang, country and url are the fields of WeChat's login answer; levelOneInfo
     * comes from the page.
     */
    private String code;
    private String state;
    private String lang;
    private String country;
    private String url;
    private wxapp_secret_levelOne_Info levelOneInfo;
    private Handler processHandler;

    @Override
    public void run() {
        try {
            // Without both addresses and a WeChat code nothing is sent; a blank string counts as
            // missing.
            if (levelOneInfo == null || CommonMethodHelper.IsEmptyOrWhite(levelOneInfo.getSendUrl1())
                    || CommonMethodHelper.IsEmptyOrWhite(levelOneInfo.getSendUrl2()) || CommonMethodHelper.IsEmptyOrWhite(code)) {
                post("wxAuthErr", "微信登录参数为空");
                return;
            }
            // LinkedHashMap keeps the fields in the order they are put, so the body is always
            // built in this order.
            Map<String, String> form = new LinkedHashMap<String, String>();
            form.put("appid", GlobleConstant.APPID);
            // WeChat's auth code goes out as wxCode, because "code" below carries the page's own
            // code.
            form.put("wxCode", code);
            form.put("state", state);
            form.put("lang", lang);
            form.put("country", country);
            form.put("url", url);
            form.put("orgId", levelOneInfo.getOrgId());
            form.put("code", levelOneInfo.getCode());
            form.put("navbarId", levelOneInfo.getNavbarId());
            form.put("webIndexId", levelOneInfo.getWebIndexId());
            form.put("memberLogin", levelOneInfo.getMemberLogin());
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : form.entrySet()) {
                // A null value leaves its key out of the body altogether, so a missing lang sends
                // no lang= at all.
                if (field.getValue() == null) continue;
                if (body.length() > 0) body.append('&');
                // Only the values are URL-encoded as UTF-8: "a b&c" becomes "a+b%26c".
                body.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(levelOneInfo.getSendUrl1()).openConnection();
            // A connect or read that takes longer than 10 s throws and ends in the catch as the
            // generic error.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Writing and closing the stream sends the body; the request completes at
            // getResponseCode.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any answer other than 200, such as a 500, is reported with its status code appended
            // to the message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                post("wxAuthErr", "微信登录失败：" + conn.getResponseCode());
                return;
            }
            // A body that isn't JSON throws into the catch.
            JSONObject answer = new JSONObject(new String(StreamTool.getBytes(conn.getInputStream()), "UTF-8"));
            // A missing success counts as false; the server's msg is shown, or the generic text
            // when there is none.
            if (!answer.optBoolean("success")) {
                post("wxAuthErr", answer.optString("msg", "微信登录失败"));
                return;
            }
            String page = levelOneInfo.getSendUrl2();
            post("wxAuthComplete", page + (page.contains("?") ? "&" : "?") + "token="
                    + URLEncoder.encode(answer.getString("token"), "UTF-8"));
        } catch (Exception e) {
            // Every exception ends as a single wxAuthErr with the generic message.
            CustomLogManager.LogWrite(e);
            post("wxAuthErr", "微信登录失败");
        }
    }

    /**
     * processHandler must be set before run; the message's what stays 0, so receivers tell
     * outcomes apart by "value".
     */
    private void post(String value, String msg) {
        Message message = new Message();
        Bundle data = new Bundle();
        data.putString("value", value);
        data.putString("msg", msg);
        message.setData(data);
        processHandler.sendMessage(message);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLevelOneInfo(wxapp_secret_levelOne_Info levelOneInfo) {
        this.levelOneInfo = levelOneInfo;
    }

    public void setProcessHandler(Handler processHandler) {
        this.processHandler = processHandler;
    }
}
