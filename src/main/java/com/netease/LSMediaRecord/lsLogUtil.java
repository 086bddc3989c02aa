package com.netease.LSMediaRecord;

import android.util.Log;

/**
 * The media libraries' logger: one instance, writing to Android's log until unInit.
 */
public final class lsLogUtil {

    private static lsLogUtil sInstance;

    private boolean enabled = true;

    public static synchronized lsLogUtil instance() {
        if (sInstance == null) {
            sInstance = new lsLogUtil();
        }
        return sInstance;
    }

    public void i(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    /** Per-frame messages: with frequent set they go to the verbose log, out of the info log. */
    public void i(String tag, String msg, boolean frequent) {
        if (enabled) {
            if (frequent) Log.v(tag, msg);
            else Log.i(tag, msg);
        }
    }

    public void w(String tag, String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public void e(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }

    public void e(String tag, String msg, Throwable tr) {
        if (enabled) Log.e(tag, msg, tr);
    }

    public void unInit() {
        enabled = false;
        synchronized (lsLogUtil.class) {
            if (sInstance == this) sInstance = null;
        }
    }
}
