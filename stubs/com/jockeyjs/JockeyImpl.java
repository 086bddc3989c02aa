// Stand-in for the Jockey JS bridge library (com.jockeyjs). The page sends an event by loading
//   jockey://TYPE/ID?PAYLOAD        (PAYLOAD: a URL-encoded JSON object; ID and PAYLOAD optional)
// configure(webView) installs a WebViewClient that hands such links to the handler registered for
// TYPE, and every other call to the client given to setWebViewClient.
package com.jockeyjs;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JockeyImpl implements Jockey {

    private static final String TAG = "Jockey";
    private final Map<String, JockeyAsyncHandler> handlers = new HashMap<String, JockeyAsyncHandler>();
    private WebViewClient client = new WebViewClient();

    /** A new bridge, with no handlers yet. */
    public static Jockey getDefault() {
        return new JockeyImpl();
    }

    @Override
    public void on(String type, JockeyAsyncHandler handler) {
        handlers.put(type, handler);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        this.client = client;
    }

    @Override
    public void configure(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BridgeClient());
    }

    /** Hands one jockey: link to its handler; false when the link is no jockey event. */
    private boolean dispatch(String url) {
        if (url == null || !url.startsWith("jockey:")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String type = uri.getHost();
        JockeyAsyncHandler handler = type == null ? null : handlers.get(type);
        if (handler == null) {
            Log.w(TAG, "no handler for " + url);
            return true;
        }
        Map<Object, Object> params = new HashMap<Object, Object>();
        String query = uri.getEncodedQuery();
        try {
            if (query != null && query.length() > 0) {
                JSONObject json = new JSONObject(URLDecoder.decode(query, "UTF-8"));
                params = toMap(json);
            }
        } catch (Exception e) {
            Log.e(TAG, "bad payload in " + url, e);
            return true;
        }
        // The event's ID, the path after TYPE, is never read, and nothing is sent back to the page
        // when the handler ends, unlike Jockey, which reports the handler's completion to the
        // page's script with that ID.
        handler.perform(params);
        return true;
    }

    private static Map<Object, Object> toMap(JSONObject json) throws Exception {
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value;
    }

    private class BridgeClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return dispatch(url) || client.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            client.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            client.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            client.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            client.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            client.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return client.shouldInterceptRequest(view, url);
        }
    }
}
