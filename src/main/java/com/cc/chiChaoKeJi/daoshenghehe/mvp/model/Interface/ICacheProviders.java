/*
 * Declares RxCache providers that take a network Observable and keep what it emits on disk for
 * seven days, under an entry named by a DynamicKey.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface;

import com.cc.chiChaoKeJi.daoshenghehe.mvp.entity.BannerResult;

import io.reactivex.Observable;
import io.rx_cache2.DynamicKey;
import io.rx_cache2.EvictDynamicKey;
import io.rx_cache2.LifeCache;
import io.rx_cache2.Reply;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

/**
 * 说明：rx-cache缓存实现接口 主要方法返回Observable<Reply<T>>，Reply<T>范型需与提供给rx-cache的Observable发射返回的一致
 * 否则报Wrong Return Type 的错误
 *
 */

public interface ICacheProviders {
    @LifeCache(duration = 7, timeUnit = TimeUnit.DAYS)
    Observable<Reply<List<Integer>>> getHomeTypes(Observable observable, DynamicKey key, EvictDynamicKey evictDynamicKey);

    @LifeCache(duration = 7, timeUnit = TimeUnit.DAYS)
    Observable<Reply<BannerResult>> getTestTypes(Observable observable, DynamicKey key, EvictDynamicKey evictDynamicKey);

    @LifeCache(duration = 7, timeUnit = TimeUnit.DAYS)
    Observable<Reply<ResponseBody>>getImageCacheypes(Observable observable, DynamicKey key, EvictDynamicKey evictDynamicKey);
}
