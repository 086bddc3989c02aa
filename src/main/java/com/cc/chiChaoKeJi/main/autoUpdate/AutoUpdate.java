/*
 * A main-looper handler carries the whole flow; two worker threads feed it messages, one for the
 * version check and one for the download. ExcuUpdate's thread sends MSG_NEWER or MSG_DONE. Taking
 * the offer starts the download thread, which sends progress, then MSG_DOWNLOADED or MSG_FAILED.
 * Installing either starts at once or waits for sendInstallMsg. Each path ends in complete, and
 * the completed flag lets the delegate run only on the first call.
 */
package com.cc.chiChaoKeJi.main.autoUpdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;
import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.StreamTool;
import com.cc.chiChaoKeJi.main.CommonUtility.AsyncCompleteDelegate;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Updates the app from the shop server. ExcuUpdate asks GlobleConstant.UpdateUrl?appid=APPID in
 * the background for the latest version, answered as JSON {"versionCode", "versionName",
 * "description", "url" (the package)}. A versionCode above the installed one is offered; taking it
 * downloads the package into the cache and starts its install. Where installing first needs the
 * unknown-sources permission, it is asked for with request code 10086, and the activity's
 * onActivityResult resumes through sendInstallMsg. The delegate's CompleteWork runs once, when the
 * check is over, whatever its outcome.
 */
public class AutoUpdate {
    /**
     * The activity must match this request code in onActivityResult and then call sendInstallMsg.
     */
    public static final int INSTALL_PERMISSION_REQUEST = 10086;
    /**
     * MSG_DONE has no case of its own; it falls to the default, which only completes.
     */
    private static final int MSG_NEWER = 1, MSG_PROGRESS = 2, MSG_DOWNLOADED = 3, MSG_INSTALL = 4, MSG_FAILED = 5, MSG_DONE = 6;

    private final Activity activity;
    private AsyncCompleteDelegate completeDelegate;
    private ProgressDialog progressDialog;
    /**
     * Set on the download thread before MSG_DOWNLOADED is sent; startInstall reads it on the main
     * thread.
     */
    private File apkFile;
    /**
     * Guards complete so that repeated ends, such as installing after a permission detour, call
     * the delegate once.
     */
    private boolean completed;

    /**
     * Bound to the main looper, so dialogs, toasts and the delegate run on the UI thread whichever
     * thread sends.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NEWER:
                    offer((JSONObject) msg.obj);
                    break;
                case MSG_PROGRESS:
                    // arg1 is a percentage, 0 to 100.
                    if (progressDialog != null) progressDialog.setProgress(msg.arg1);
                    break;
                case MSG_DOWNLOADED:
                    dismissProgress();
                    install();
                    break;
                case MSG_INSTALL:
                    // Checked again here, because the user may have left the settings screen
                    // without allowing installs.
                    if (canInstall()) {
                        startInstall();
                    } else {
                        Toast.makeText(activity, "未允许安装未知来源应用，无法更新", Toast.LENGTH_LONG).show();
                        complete();
                    }
                    break;
                case MSG_FAILED:
                    dismissProgress();
                    Toast.makeText(activity, "更新包下载失败", Toast.LENGTH_LONG).show();
                    complete();
                    break;
                default:
                    // No newer version, or the check failed.
                    complete();
                    break;
            }
        }
    };

    public AutoUpdate(Activity activity) {
        this.activity = activity;
    }

    public void setCompleteDelegate(AsyncCompleteDelegate completeDelegate) {
        this.completeDelegate = completeDelegate;
    }

    /** Checks for a newer version in the background. */
    public void ExcuUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as MSG_DONE, so a network error, bad JSON or missing versionCode still
                // ends the check: installed 12 and server 13 gives MSG_NEWER, while server 12
                // gives MSG_DONE.
                Message msg = handler.obtainMessage(MSG_DONE);
                try {
                    byte[] body = get(GlobleConstant.UpdateUrl + "?appid=" + URLEncoder.encode(GlobleConstant.APPID, "UTF-8"));
                    JSONObject latest = new JSONObject(new String(body, "UTF-8"));
                    // Reads the installed version code from the package manager.
                    int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (latest.getInt("versionCode") > installed) {
                        msg = handler.obtainMessage(MSG_NEWER, latest);
                    }
                } catch (Exception e) {
                    CustomLogManager.LogWrite(e);
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    /** Installs the downloaded package, once the unknown-sources permission was asked for. */
    public void sendInstallMsg() {
        handler.sendEmptyMessage(MSG_INSTALL);
    }

    private void offer(final JSONObject latest) {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + latest.optString("versionName"))
                .setMessage(latest.optString("description"))
                .setCancelable(false)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // optString gives "" when url is missing, and the download then fails with
                        // MSG_FAILED.
                        download(latest.optString("url"));
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        complete();
                    }
                })
                .show();
    }

    private void download(final String url) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在下载更新");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The app's private cache; each download overwrites the same update.apk.
                    File dir = new File(activity.getCacheDir(), "update");
                    dir.mkdirs();
                    File file = new File(dir, "update.apk");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
                    }
                    // getContentLength is -1 when the length is unknown; then no progress is sent.
                    // With 4,096 of 8,192 bytes done, 4,096 * 100 / 8,192 = 50.
                    int total = conn.getContentLength(), done = 0, len;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            if (total > 0) handler.obtainMessage(MSG_PROGRESS, done * 100 / total, 0).sendToTarget();
                        }
                    }
                    // Recorded only once the whole file is written, so an interrupted download
                    // never reaches install.
                    apkFile = file;
                    handler.sendEmptyMessage(MSG_DOWNLOADED);
                } catch (Exception e) {
                    CustomLogManager.LogWrite(e);
                    handler.sendEmptyMessage(MSG_FAILED);
                }
            }
        }).start();
    }

    private boolean canInstall() {
        // Below Android O no per-app install permission exists, so installing is always allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void install() {
        if (canInstall()) {
            startInstall();
        } else {
            // Opens this app's unknown-sources settings page; the answer comes back through
            // onActivityResult.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, INSTALL_PERMISSION_REQUEST);
        }
    }

    private void startInstall() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile)
                : Uri.fromFile(apkFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        // Completes once the installer is started, not when installing is over.
        complete();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    private void complete() {
        if (completed) return;
        completed = true;
        if (completeDelegate != null) completeDelegate.CompleteWork();
    }

    /**
     * A non-200 answer throws, which turns the check into MSG_DONE.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
        }
        return StreamTool.getBytes(conn.getInputStream());
    }
}
