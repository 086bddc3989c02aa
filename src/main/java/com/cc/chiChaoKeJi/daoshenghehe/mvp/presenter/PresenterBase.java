package com.cc.chiChaoKeJi.daoshenghehe.mvp.presenter;

import android.content.Context;

/**
 * Keeps the attached view, which serves as the presenters' Context; detachView drops it.
 */
public class PresenterBase implements IPresenterBase<Context> {
    private Context myView;

    @Override
    public void attachView(Context view) {
        myView = view;
    }

    @Override
    public void detachView() {
        myView = null;
    }

    public Context getMyView() {
        return myView;
    }
}
