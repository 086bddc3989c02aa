/*
 * Loads the welcome background image and reuses a saved file when the requested URL matches the
 * one stored in shared preferences. Otherwise it downloads the image through RemoteImageModel and
 * streams the body into a file named after the URL under GlobleConstant.ImagePath. It then records
 * that path and URL in preferences and decodes the file into the Bitmap it passes to the view.
 * Because the preferences are written only after a full copy, a later call with the same URL takes
 * the local path.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.presenter;

import android.graphics.Bitmap;
import android.util.Log;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.ImageUtil;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.IOnLoadDataListListener;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.IWelcomePage;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.RemoteImageModel;
import com.cc.chiChaoKeJi.daoshenghehe.utils.L;
import com.cc.chiChaoKeJi.daoshenghehe.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class RemoteImagePresenter extends PresenterBase implements IOnLoadDataListListener<ResponseBody> {
    private RemoteImageModel mRemoteImageModel;
    private IWelcomePage mView;
    private String mImgUrl;
    private String mImgName;

    public RemoteImagePresenter(IWelcomePage view) {
        this.mView = view;
        mRemoteImageModel = new RemoteImageModel();
        // Progress is shown as soon as the presenter is built, before any load is requested.
        mView.showProgress();
    }

    public void getRemoteImage(String url) {
        Bitmap bm = null;
        this.mImgUrl = url;
        // The file name is taken from the URL, so a given URL always maps to the same local file.
        // mImgName and mImgUrl are kept for the save step that runs in onSuccess.
        this.mImgName = ImageUtil.getFileNameByPath(mImgUrl);
        // "adPictureUrl" holds the URL of the last image that was saved. The local file is tried
        // only when that URL matches the one requested.
        if (SPUtils.get(getMyView(), "adPictureUrl", "").equals(url)) {
            L.d("从本地获取图片");
            bm = ImageUtil.getLocalBitmap(mImgName);
        }
        // bm is still null here either when the URL differs or when the local read returned
        // nothing, and both cases fall through to a fresh download.
        if (bm != null) {
            mView.newBitmap(bm);
            mView.hideProgress();
        } else {
            mRemoteImageModel.loadData(this, url);
        }
    }

    @Override
    public void onSuccess(ResponseBody responseBody) {
        // If saving to disk fails, the view receives null.
        mView.newBitmap(ConvertResponseBodyToBitmap(responseBody));
        mView.hideProgress();
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("onFailure", e.toString());
        mView.hideProgress();
        mView.showLoadFailMsg();
    }

    /**
     * 将得到的数据流保存成文件，并转化为位图
     */
    private Bitmap ConvertResponseBodyToBitmap(ResponseBody responseBody) {
        if (responseBody != null) {
            L.d("收到的responseBody不为空！");
        }
        if (writeResponseBodyToDisk(responseBody, mImgName, mImgUrl)) {
            return ImageUtil.getLocalBitmap(mImgName);
        } else {
            return null;
        }
    }

    /**
     * 将得到的数据流通过字节流保存成文件
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, String imgName, String url) {
        try {
            File imageFile = new File(GlobleConstant.ImagePath, imgName);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] buffer = new byte[4096];
                // contentLength can be -1 when the length is unknown, and the progress expression
                // below then yields "?" instead of dividing.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(imageFile);
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    fileSizeDownloaded += read;
                    // With fileSize 10000 and 4096 bytes read so far, the integer expression gives
                    // 4096*100/10000 = 40.
                    L.d("file download: " + (fileSize > 0 ? fileSizeDownloaded * 100 / fileSize : "?"));
                    L.d("file download: " + fileSizeDownloaded + " of " + fileSize);
                }
                outputStream.flush();

                // The path and URL are stored only after every byte has been written and flushed.
                // A read or write error returns false before reaching these lines.
                SPUtils.put(getMyView(), "adPictureAddress", GlobleConstant.ImagePath + File.separator + imgName);
                SPUtils.put(getMyView(), "adPictureUrl", url);
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                // Both streams are closed here on every path. An IOException thrown by close goes
                // to the outer catch, which returns false even after a complete copy.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }
}
