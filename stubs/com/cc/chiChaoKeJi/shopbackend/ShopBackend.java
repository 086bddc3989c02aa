package com.cc.chiChaoKeJi.shopbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the shop's backend server, which can't be had: a JDK HttpServer on 127.0.0.1
 * (free port) that answers the app's calls from the data files beside it. carousel.json holds
 * the banner list per orgId (with the appKey it belongs to); files/ holds the files it serves
 * under /files/ (pictures, the update package). More calls are added with handle().
 */
public class ShopBackend {
    /** The data folder in the source tree, relative to the project folder. */
    public static final String DATA_DIR = "stubs/com/cc/chiChaoKeJi/shopbackend";

    private final File dataDir;
    private final HttpServer server;

    public ShopBackend() throws IOException {
        this(new File(DATA_DIR));
    }

    public ShopBackend(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handle("/sendCarouselOfAppLogin.do", this::carousel);
        handle("/files/", this::file);
        handle("/app/version", new AppVersion(this));
        handle("/wxLogin.do", new WxLogin(this));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The JSON object held by the data file name. */
    JsonObject readData(String name) throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(new File(dataDir, name).toPath()), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** Adds an answer for every path that starts with path. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** sendCarouselOfAppLogin.do?orgId=..&appKey=..: {"stories":[{"picUrl":..}]}; picUrl made absolute. */
    private void carousel(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JsonObject orgs;
        try {
            orgs = readData("carousel.json");
        } catch (Exception e) {
            send(exchange, 500, "text/plain", ("no carousel data: " + e).getBytes("UTF-8"));
            return;
        }
        JsonObject org = orgs.getAsJsonObject(String.valueOf(query.get("orgId")));
        JsonArray stories = new JsonArray();
        if (org != null) {
            if (!org.get("appKey").getAsString().equals(query.get("appKey"))) {
                send(exchange, 403, "text/plain", "wrong appKey".getBytes("UTF-8"));
                return;
            }
            for (JsonElement e : org.getAsJsonArray("stories")) {
                JsonObject story = e.getAsJsonObject().deepCopy();
                String picUrl = story.get("picUrl").getAsString();
                if (!picUrl.contains("://")) {
                    story.addProperty("picUrl", baseUrl() + picUrl);
                }
                stories.add(story);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("stories", stories);
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
    }

    /** /files/NAME: the file dataDir/files/NAME, 404 when absent or outside that folder. */
    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(new File(dataDir, "files"), name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("not found: " + name).getBytes("UTF-8"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    /** The query parameters of a request, decoded. */
    public static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
