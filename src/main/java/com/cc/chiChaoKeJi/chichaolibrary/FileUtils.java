package com.cc.chiChaoKeJi.chichaolibrary;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * The folder where the app keeps its cached server answers, beside GlobleConstant.ImagePath;
     * created on the call.
     */
    public static File getcacheDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "daoshenghehe" + File.separator + "cache");
        dir.mkdirs();
        return dir;
    }
}
