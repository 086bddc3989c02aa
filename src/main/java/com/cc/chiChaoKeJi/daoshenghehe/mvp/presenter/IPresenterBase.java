/*
 * Generic presenter contract whose view type must be an Android Context.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.presenter;

import android.content.Context;

public interface IPresenterBase<V extends Context> {
    void attachView(V view);
    void detachView();
}
