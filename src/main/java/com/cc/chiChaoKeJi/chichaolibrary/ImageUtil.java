/*
 * Loads, stores and locates bitmaps, either from URLs through StreamTool or from files under
 * GlobleConstant.ImagePath, and writes them back there as PNG or into the camera folder as JPEG.
 * Every method that takes a local file name first rejects blank names and names with a ".."
 * segment through hasParentSegment. getFileName asks the server's response headers for a name and
 * falls back to getFileNameByPath, which cuts the last segment from the URL. Failures are logged
 * or printed and come back as null, false or an empty string rather than being thrown.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageUtil {

    /**
     * Reads the whole response into memory before decoding; returns null for a blank URL, for any
     * exception while opening or reading, and when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getImage(String url) {
        if (CommonMethodHelper.IsEmptyOrWhite(url))
            return null;
        try (InputStream inStream = new BufferedInputStream(new URL(url).openStream())) {
            byte[] data = StreamTool.getBytes(inStream);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            CustomLogManager.LogWrite(e);
        }
        return null;
    }

    /**
     * Splits on both slash kinds and trims each piece, so "a/ .. /b" is caught (" .. " trims to
     * "..") while "a..b" is one segment and passes.
     */
    private static boolean hasParentSegment(String fileName) {
        for (String part : fileName.split("[/\\\\]")) {
            if (part.trim().equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the absolute path only when the file already exists under the image directory; a
     * missing file and a rejected name both give null.
     */
    public static String GetFilePath(String fileName) {
        if (CommonMethodHelper.IsEmptyOrWhite(fileName) || hasParentSegment(fileName))
            return null;
        String pathString = null;
        File file = new File(GlobleConstant.ImagePath, fileName);
        if (file.exists()) {
            pathString = file.getAbsolutePath();
        }
        return pathString;
    }

    /**
     * Returns the absolute path of the written PNG, or null for a null bitmap, a rejected name or
     * any failure while writing.
     */
    public static String saveBitmap(Bitmap bm, String fileName) {
        if (bm == null || CommonMethodHelper.IsEmptyOrWhite(fileName) || hasParentSegment(fileName)) {
            return null;
        }
        String pathString = null;
        try {
            File file = new File(GlobleConstant.ImagePath, fileName);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so Android ignores the quality argument of 90 here.
                bm.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
            pathString = file.getAbsolutePath();
        } catch (Exception e) {
            CustomLogManager.LogWrite(e);
        }
        return pathString;
    }


    /**
     * Writes the bitmap as JPEG into DCIM/Camera on external storage; only if both the write and
     * the close succeed does it also add the image to the MediaStore and broadcast a media scan,
     * returning true.
     */
    public static boolean saveBmp2Gallery(Bitmap bmp, String picName, Context appContext) {
        if (bmp == null || CommonMethodHelper.IsEmptyOrWhite(picName) || hasParentSegment(picName) || appContext == null) {
            return false;
        }
        String filePath = null;
        //系统相册目录
        String galleryPath = Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + "Camera" + File.separator;


        // 声明文件对象
        File file = null;
        // 声明输出流
        FileOutputStream outStream = null;
        // 图片是否写入成功
        boolean saved = false;

        try {
            // 创建以picName为名称的目标文件对象
            file = new File(galleryPath, picName);

            // 获得文件路径
            filePath = file.toString();
            // 获得输出流，覆盖文件中已有内容
            outStream = new FileOutputStream(filePath);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            saved = true;

        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close means the file may be incomplete, so the save counts as failed
                // and nothing is published.
                saved = false;
            }
        }

        if (!saved) {
            return false;
        }
        // The bitmap itself is handed to the MediaStore, with filePath used as its title.
        MediaStore.Images.Media.insertImage(appContext.getContentResolver(), bmp, filePath, null);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        appContext.sendBroadcast(intent);// 这个广播的目的就是更新图库，发了这个广播进入相册就可以找到保存的图片
        return true;
    }

    public static Boolean IsFileExist(String fileName) {
        if (CommonMethodHelper.IsEmptyOrWhite(fileName) || hasParentSegment(fileName))
            return false;
        Boolean flag = false;
        try {
            File file = new File(GlobleConstant.ImagePath, fileName);
            if (file.exists()) {
                flag = true;
            }
        } catch (Exception e) {
            CustomLogManager.LogWrite(e);
        }
        return flag;
    }

    /**
     * Decodes the file at full size; null for a rejected name, a missing file, or data
     * BitmapFactory cannot decode.
     */
    public static Bitmap getLocalBitmap(String fileName) {
        if (CommonMethodHelper.IsEmptyOrWhite(fileName) || hasParentSegment(fileName)) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            File file = new File(GlobleConstant.ImagePath, fileName);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        } catch (Exception e) {
            CustomLogManager.LogWrite(e);
        }
        return bitmap;
    }

    /**
     * Scans every response header value for the text "filename"; if none yields a non-blank name,
     * or the request fails, the last URL segment is used. Returns "" for a blank path and null if
     * the connection or its header map is null.
     */
    public static String getFileName(String path) {
        String filename = "";
        if (CommonMethodHelper.IsEmptyOrWhite(path))
            return "";
        boolean flag = false;
        URLConnection conn = null;
        try {
            URL url = new URL(path);
            conn = url.openConnection();
            if (conn == null) {
                return null;
            }
            // 在响应头中查找 filename
            Map<String, List<String>> hf = conn.getHeaderFields();
            if (hf == null) {
                return null;
            }
            Set<String> key = hf.keySet();
            if (key == null) {
                return null;
            }
            for (Iterator it = key.iterator(); it.hasNext(); ) {
                String skey = (String) it.next();
                List values = hf.get(skey);
                for (Iterator it2 = values.iterator(); it2.hasNext(); ) {
                    String svalue = (String) it2.next();
                    try {
                        svalue = new String(svalue.getBytes("utf8"), "utf8");
                        int position = svalue.indexOf("filename");
                        if (position >= 0) {
                            flag = true;
                            // Skips the 8 characters of "filename" and everything up to the first
                            // "=": "attachment; filename=pic.png" gives "pic.png", while quotes,
                            // as in filename="pic.png", are kept.
                            svalue = svalue.substring(position + 8);
                            filename = svalue.substring(svalue.indexOf("=") + 1);
                        }
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                }
                // 找到文件名后停止遍历其余响应头
                if (flag) {
                    break;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only HTTP connections can be disconnected; other connection types are left open.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        if (CommonMethodHelper.IsEmptyOrWhite(filename))
            filename = getFileNameByPath(path);
        return filename;
    }

    public static String getFileNameByPath(String url) {
        String filename = "";
        if (CommonMethodHelper.IsEmptyOrWhite(url))
            return "";
        int slash = url.lastIndexOf("/"), encodedSlash = Math.max(url.lastIndexOf("%2f"), url.lastIndexOf("%2F"));
        String end = url.substring(encodedSlash > slash ? encodedSlash + 3 : slash + 1, url.length());
        if (!end.equals("")) {
            filename = end;
        }
        return filename;
    }

}
