package com.cc.chiChaoKeJi.chichaolibrary;

public class CommonMethodHelper {

    /**
     * True for null, "" and strings of white space only.
     */
    public static boolean IsEmptyOrWhite(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * True for null and "" only; white space counts as a value.
     */
    public static boolean IsNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
