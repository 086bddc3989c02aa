/*
 * Turns a string into its MD5 digest written as hex text.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5 {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of origin; null when origin is null.
     */
    public static String MD5Encode(String origin) {
        if (origin == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(origin.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255 so %02x always gives two digits: byte
                // -1 becomes "ff", byte 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Java platforms must provide MD5, so a failure here is unexpected and surfaces as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
