// Stand-in for the finddreams multi-language library (com.finddreams.languagelib, not served by
// Maven Central): the members this app calls.
package com.finddreams.languagelib;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class MultiLanguageUtil {

    private static MultiLanguageUtil instance;

    public static synchronized MultiLanguageUtil getInstance() {
        if (instance == null) {
            instance = new MultiLanguageUtil();
        }
        return instance;
    }

    /** The system locale as language_COUNTRY, such as zh_CN or en_US (en when no country). */
    public String getSystemLanguage() {
        Configuration config = Resources.getSystem().getConfiguration();
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }
}
