/*
 * Requests the body at requestUrl through the HttpData singleton and hands the unread ResponseBody
 * to the listener's onSuccess, or the error to onFailure. The Disposable is not kept, so the
 * request cannot be cancelled from here. Completion is only logged, so a stream that ends without
 * a body leaves the listener uncalled.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.model;

import android.util.Log;

import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.IOnLoadDataListListener;
import com.cc.chiChaoKeJi.daoshenghehe.utils.HttpData;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

public class RemoteImageModel {

    public void loadData(final IOnLoadDataListListener listener, String requestUrl) {
        HttpData.getInstance().getRemoteImage(new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(ResponseBody responseBody) {
                listener.onSuccess(responseBody);
            }

            @Override
            public void onError(Throwable throwable) {
                listener.onFailure(throwable);
            }

            @Override
            public void onComplete() {
                Log.d("getData","1");
            }
        },requestUrl);
    }

}
