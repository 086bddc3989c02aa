// Part of the shop-backend stand-in (see ShopBackend): the WeChat-login exchange WxAuthThread makes.
package com.cc.chiChaoKeJi.shopbackend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * POST wxLogin.do, a form with wxCode, orgId and appid (the shop's app key): logs the WeChat user
 * into that shop and answers {"success": true, "token"}; a missing code, a shop carousel.json
 * doesn't hold, or an app key not its own answer {"success": false, "msg"}.
 */
class WxLogin implements HttpHandler {
    private final ShopBackend backend;

    WxLogin(ShopBackend backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange.getRequestBody());
        JsonObject shops = backend.readData("carousel.json");
        String orgId = form.get("orgId"), code = form.get("wxCode");
        JsonObject shop = orgId == null ? null : shops.getAsJsonObject(orgId);
        JsonObject answer = new JsonObject();
        if (code == null || code.trim().isEmpty()) {
            answer.addProperty("msg", "缺少微信授权码");
        } else if (shop == null) {
            answer.addProperty("msg", "商城不存在");
        } else if (!shop.get("appKey").getAsString().equals(form.get("appid"))) {
            answer.addProperty("msg", "应用未授权");
        } else {
            answer.addProperty("token", UUID.randomUUID().toString());
        }
        answer.addProperty("success", answer.has("token"));
        ShopBackend.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) != -1; ) bytes.write(buffer, 0, len);
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
