/*
 * Writes errors to the Android error log under one fixed tag; a null exception or message is
 * logged as the text "null".
 */
package com.cc.chiChaoKeJi.chichaolibrary;

import android.util.Log;

public class CustomLogManager {

    private static final String TAG = "CustomLogManager";

    public static void LogWrite(Exception e) {
        Log.e(TAG, e == null ? "null" : e.toString(), e);
    }

    public static void LogWrite(String message) {
        Log.e(TAG, message == null ? "null" : message);
    }
}
