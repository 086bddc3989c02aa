package com.cc.chiChaoKeJi.daoshenghehe.utils;

import android.util.Log;

/**
 * The app's debug log, under one tag.
 */
public class L {
    private static final String TAG = "daoshenghehe";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
