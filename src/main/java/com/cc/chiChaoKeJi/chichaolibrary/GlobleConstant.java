package com.cc.chiChaoKeJi.chichaolibrary;

import android.os.Environment;

import java.io.File;

/**
 * The shop server's addresses and the app's ids. They are settings: a run or a test points them
 * at its own server before the app starts.
 */
public class GlobleConstant {
    /**
     * The folder where downloaded pictures are kept; created when this class loads.
     */
    public static String ImagePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "daoshenghehe" + File.separator + "images";
    /**
     * Base URL of the banner (carousel) service, ending with "/".
     */
    public static String BannerInfoUrl = "http://shop.example.com/";
    public static String OrgId = "YOUR_ORG_ID";
    /**
     * The app key the shop server knows this app by.
     */
    public static String APPID = "YOUR_APP_KEY";
    public static String home_url = "http://shop.example.com/index.html";
    /**
     * The version check of the app's auto-update (GET, ?appid=APPID).
     */
    public static String UpdateUrl = "http://shop.example.com/app/version";
    /**
     * Action of the broadcast the WeChat entry activities send to MainActivity.
     */
    public static String BroadACTION = "com.cc.chiChaoKeJi.daoshenghehe.WXBroadcast";

    static {
        new File(ImagePath).mkdirs();
    }
}
