/*
 * Reads an input stream to its end in 1024-byte chunks, closes it, prints the bytes as text to
 * standard output and returns them as one array.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamTool {
    public static byte[] getBytes(InputStream inStream) throws Exception {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        inStream.close();
        outSteam.flush();
        byte[] data = outSteam.toByteArray();
        System.out.println(new String(data));
        return data;
    }
}
