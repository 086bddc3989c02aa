/*
 * Presenter that asks BannerModel for banner data, passing itself as the callback, and forwards
 * either the result or the failure to the welcome view.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.presenter;

import android.util.Log;

import com.cc.chiChaoKeJi.daoshenghehe.mvp.entity.BannerResult;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.BannerModel;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.IOnLoadDataListListener;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.IWelcomePage;

public class HomePresenter extends PresenterBase implements IOnLoadDataListListener<BannerResult> {
    private IWelcomePage mView;
    private BannerModel mModel;

    public HomePresenter(IWelcomePage homeView) {
        mView = homeView;
        mModel = new BannerModel();
    }
    public void getDataResults(boolean isCache){
        // isCache goes to the model unchanged, and the answer comes back through onSuccess or
        // onFailure.
        mModel.loadData(this,isCache);
        mView.showProgress();
    }

    @Override
    public void onSuccess(BannerResult bannerResult) {
        mView.newDatas(bannerResult);
        mView.hideProgress();
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("onFailure",e.toString());
        // Progress is hidden before the error message appears, so the view is not left showing a
        // loading state.
        mView.hideProgress();
        mView.showLoadFailMsg();
    }
}
