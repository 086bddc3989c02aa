package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

import android.graphics.Bitmap;

import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;

public class Util {

    /**
     * PNG bytes of the bitmap; with needRecycle the bitmap is recycled afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * len bytes of the file from offset (len -1: to the end); null when the file can't be read
     * or is shorter.
     */
    public static byte[] readFromFile(String fileName, int offset, int len) {
        if (fileName == null) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(fileName, "r")) {
            if (len == -1) {
                len = (int) in.length() - offset;
            }
            if (offset < 0 || len < 0 || offset + len > in.length()) {
                return null;
            }
            byte[] b = new byte[len];
            in.seek(offset);
            in.readFully(b);
            return b;
        } catch (Exception e) {
            CustomLogManager.LogWrite(e);
            return null;
        }
    }
}
