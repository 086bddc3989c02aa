package com.netease.auth;

import android.content.Context;

/**
 * Stand-in for the vendor's licence server client, which can't be had here: verify always
 * refuses. Tests and tries set the verified flag by their own call.
 */
public final class AuthManager {

    public static final class Holder {
        public static final AuthManager INSTANCE = new AuthManager();
    }

    /** True only after a licence was accepted; the library's calls are inert while it is false. */
    public volatile boolean verified;

    private Context context;

    private AuthManager() {
    }

    public void init(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
    }

    /** The licence server can't be reached: every token is refused. */
    public boolean verify(String token) {
        verified = false;
        return false;
    }
}
