/*
 * View contract driven by the presenters: progress is shown when loading starts and is hidden on
 * both success and failure.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface;

import android.graphics.Bitmap;

import com.cc.chiChaoKeJi.daoshenghehe.mvp.entity.BannerResult;

/**
 * 说明：首页view
 */
public interface IWelcomePage {
    void showProgress();
    void hideProgress();
    void showLoadFailMsg();
    void newDatas(BannerResult result);
    void newBitmap(Bitmap bgBitmap);
}
