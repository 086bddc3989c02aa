/*
 * Exercises ImageUtil's file helpers against a temporary folder and its download helpers against a
 * loopback HTTP server. Each test gets a fresh images folder as GlobleConstant.ImagePath, and a
 * server that setUp starts and tearDown stops; base holds that server's URL. Saved files are
 * looked up again by bare name through each helper, names holding a whole ".." segment are
 * refused, and file names come from a Content-Disposition header or else from the URL's last
 * segment.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // ImagePath is static, so it is pointed at a new folder before each test; every save and
        // lookup below resolves bare names inside this folder.
        GlobleConstant.ImagePath = folder.newFolder("images").getAbsolutePath();
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/attachment", exchange -> {
            // The header names logo.png while the body is three bytes that are no image, so this
            // path serves only the file-name checks.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=logo.png");
            send(exchange, new byte[]{1, 2, 3});
        });
        // Any path under /files/ answers with the same PNG, so a test can choose the last segment
        // it expects back as a name.
        server.createContext("/files/", exchange -> send(exchange, png()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        // The length goes out before the body, and closing the stream ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Bitmap bitmap() {
        // 4 by 3, the size that every saved and downloaded image is checked against after
        // decoding.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void savedBitmapIsFoundAndLoadedUnderImagePath() {
        String path = ImageUtil.saveBitmap(bitmap(), "red.png");

        assertEquals(new File(GlobleConstant.ImagePath, "red.png").getAbsolutePath(), path);
        assertTrue(ImageUtil.IsFileExist("red.png"));
        assertEquals(path, ImageUtil.GetFilePath("red.png"));
        Bitmap loaded = ImageUtil.getLocalBitmap("red.png");
        assertEquals(4, loaded.getWidth());
        assertEquals(3, loaded.getHeight());
        assertFalse(ImageUtil.IsFileExist("missing.png"));
        assertNull(ImageUtil.GetFilePath("missing.png"));
    }

    @Test
    public void namesWithAParentSegmentAreRefused() {
        // Removed first, so the existence check cannot pass on a file left from an earlier run.
        new File(folder.getRoot(), "outside.png").delete();

        assertNull(ImageUtil.saveBitmap(bitmap(), "../outside.png"));
        assertFalse(new File(folder.getRoot(), "outside.png").exists());
        // Backslashes split segments as well, and a segment of " .." with a leading space is still
        // refused.
        assertNull(ImageUtil.saveBitmap(bitmap(), "a\\ ..\\b.png"));
        assertNull(ImageUtil.GetFilePath("../images/x.png"));
        assertFalse(ImageUtil.IsFileExist("sub/../x.png"));
        assertNull(ImageUtil.getLocalBitmap(".."));
        assertFalse(ImageUtil.saveBmp2Gallery(bitmap(), "../x.jpg", org.robolectric.RuntimeEnvironment.getApplication()));
        // Dots at the start of a name are not a parent segment, so this one is saved.
        assertNotNull(ImageUtil.saveBitmap(bitmap(), "..b.png"));
    }

    @Test
    public void fileNameComesFromTheUrlsLastSegment() {
        assertEquals("c.png", ImageUtil.getFileNameByPath("http://h/a/b/c.png"));
        // Percent-encoded slashes in the query, in upper or lower case, count as separators, so
        // the name after the last one is taken.
        assertEquals("c.png", ImageUtil.getFileNameByPath("http://h/get?f=a%2Fb%2Fc.png"));
        assertEquals("c.png", ImageUtil.getFileNameByPath("http://h/get?f=a%2fc.png"));
        // A trailing slash or a blank string gives an empty name rather than null.
        assertEquals("", ImageUtil.getFileNameByPath("http://h/a/"));
        assertEquals("", ImageUtil.getFileNameByPath(" "));
    }

    @Test
    public void fileNameComesFromContentDispositionElseFromTheUrl() {
        assertEquals("logo.png", ImageUtil.getFileName(base + "/attachment"));
        assertEquals("pic.png", ImageUtil.getFileName(base + "/files/pic.png"));
        // Nothing is expected to listen on port 1, so the request fails and the name still comes
        // from the URL.
        assertEquals("gone.png", ImageUtil.getFileName("http://127.0.0.1:1/gone.png"));
        assertEquals("", ImageUtil.getFileName(""));
    }

    @Test
    public void imageIsDownloadedAndDecoded() {
        Bitmap image = ImageUtil.getImage(base + "/files/pic.png");

        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        // A failed connection and a blank URL both give null rather than an exception.
        assertNull(ImageUtil.getImage("http://127.0.0.1:1/pic.png"));
        assertNull(ImageUtil.getImage(" "));
    }
}
