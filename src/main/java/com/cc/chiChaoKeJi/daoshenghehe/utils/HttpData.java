/*
 * Singleton that builds the banner Retrofit service and a shared RxCache provider. Each request
 * wraps the Retrofit Observable in a provider call, unwraps the Reply with HttpResultFuncCcche,
 * and subscribes through setSubscribe.
 */
package com.cc.chiChaoKeJi.daoshenghehe.utils;

import com.cc.chiChaoKeJi.chichaolibrary.FileUtils;
import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.entity.BannerResult;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.IBannerService;
import com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface.ICacheProviders;
import com.cc.chiChaoKeJi.daoshenghehe.utils.retrofitUtils.RetrofitUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.rx_cache2.DynamicKey;
import io.rx_cache2.EvictDynamicKey;
import io.rx_cache2.Reply;
import io.rx_cache2.internal.RxCache;
import io.victoralbertos.jolyglot.GsonSpeaker;

import java.io.File;

import okhttp3.ResponseBody;

/**
 * 说明：单例实现接口请求
 */
public class HttpData extends RetrofitUtils{
    private static File cacheDirectory = FileUtils.getcacheDirectory();
    /**
     * The cache persists with Gson under FileUtils' cache directory, and it may return an expired
     * stored value when a load fails.
     */
    private static final ICacheProviders providers = new RxCache.Builder()
            .useExpiredDataIfLoaderNotAvailable(true)
            .persistence(cacheDirectory, new GsonSpeaker())
            .using(ICacheProviders.class);
    protected IBannerService bannerService = getRetrofit(GlobleConstant.BannerInfoUrl).create(IBannerService.class);
    public static HttpData getInstance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * The holder class is initialised on the first getInstance call, so the JVM creates INSTANCE
     * lazily and exactly once.
     */
    private static class SingletonHolder {
        private static final HttpData INSTANCE = new HttpData();
    }
    /*****************************************************
     * 把网络请求的数据放到Observable里去，初始化请求和订阅关系。
     *******************************************************/

    public void getBannerInfo(Observer<BannerResult> observer, boolean isCache) {

        Observable<BannerResult> observable = bannerService.getDataResults(GlobleConstant.OrgId, GlobleConstant.APPID);
        // Passing true evicts the stored banner so that RxCache calls the Retrofit loader. Because
        // the key is fixed, every banner request shares one entry.
        setSubscribe(providers.getTestTypes(observable, new DynamicKey("bannerInfor"), new EvictDynamicKey(true))
                .map(new HttpResultFuncCcche<BannerResult>()), observer);

    }
    public void getRemoteImage(Observer<ResponseBody> observer,String url) {
        Observable<ResponseBody> observable = bannerService.downLoadFile(url);
        // The key is the fixed string "bannerImage", so every URL downloaded here uses the same
        // cache entry.
        setSubscribe(providers.getImageCacheypes(observable, new DynamicKey("bannerImage"), new EvictDynamicKey(true))
                .map(new HttpResultFuncCcche<ResponseBody>()), observer);
    }
    /**
     * 取出Reply中的数据
     *
     * @param <T>
     */
    private class HttpResultFuncCcche<T> implements Function<Reply<T>, T> {
        @Override
        public T apply(Reply<T> data) throws Exception {
            return data.getData();
        }
    }
    /**
     * Upstream work runs on the io scheduler set nearest the source, and the observer's callbacks
     * run on the Android main thread.
     */
    public static <T> void setSubscribe(Observable<T> observable, Observer<T> observer) {
        observable.subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }
}
