package com.netease.LSMediaRecord.util.sys;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's identity for a session: each session gets its own id.
 */
public class AndroidDeviceUtil {
    private final Context context;

    public AndroidDeviceUtil(Context context) {
        this.context = context;
    }

    /** A new id for the session that starts: this device's Android id and the time. */
    public String getSessionID() {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId + "-" + System.currentTimeMillis();
    }
}
