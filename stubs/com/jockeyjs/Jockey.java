// Stand-in for the Jockey JS bridge library (com.jockeyjs, not served by Maven Central): the
// members this app calls. A page sends an event as a "jockey:" link; see JockeyImpl.
package com.jockeyjs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public interface Jockey {
    /** Registers the handler of one event type; a later call for the same type replaces it. */
    void on(String type, JockeyAsyncHandler handler);

    /** Takes over the WebView's client so that the page's jockey: links reach the handlers. */
    void configure(WebView webView);

    /** The client every other WebViewClient call is handed on to. */
    void setWebViewClient(WebViewClient client);
}
