// Part of the shop-backend stand-in (see ShopBackend): the app's version check for AutoUpdate.
package com.cc.chiChaoKeJi.shopbackend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * GET app/version?appid=APPKEY: the latest version of that app from version.json, as
 * {"versionCode", "versionName", "description", "url"}, url being the package under /files/;
 * 404 for an app it doesn't know.
 */
class AppVersion implements HttpHandler {
    private final ShopBackend backend;

    AppVersion(ShopBackend backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject apps = backend.readData("version.json");
        String appid = ShopBackend.query(exchange).get("appid");
        JsonObject app = appid == null ? null : apps.getAsJsonObject(appid);
        if (app == null) {
            ShopBackend.send(exchange, 404, "text/plain", ("unknown app: " + appid).getBytes("UTF-8"));
            return;
        }
        JsonObject answer = app.deepCopy();
        answer.remove("file");
        answer.addProperty("url", backend.baseUrl() + "files/" + app.get("file").getAsString());
        ShopBackend.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
    }
}
