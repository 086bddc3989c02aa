/*
 * Fetches the banner result through the HttpData singleton, passing isFirst through, and forwards
 * the RxJava callbacks to the listener: an emitted BannerResult goes to onSuccess and an error
 * goes to onFailure. The Disposable is ignored and completion is only logged, so the listener
 * hears nothing from a stream that completes without emitting.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.model;

import android.util.Log;

import com.cc.chiChaoKeJi.daoshenghehe.mvp.entity.BannerResult;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.IOnLoadDataListListener;
import com.cc.chiChaoKeJi.daoshenghehe.utils.HttpData;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BannerModel {

    public void loadData(final IOnLoadDataListListener listener,boolean isFirst) {
        HttpData.getInstance().getBannerInfo(new Observer<BannerResult>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(BannerResult bannerResult) {
                listener.onSuccess(bannerResult);
            }

            @Override
            public void onError(Throwable throwable) {
                listener.onFailure(throwable);
            }

            @Override
            public void onComplete() {
                Log.d("getData","1");
            }
        },isFirst);
    }

}
