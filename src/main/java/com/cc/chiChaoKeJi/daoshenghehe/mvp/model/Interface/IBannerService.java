/*
 * Declares the Retrofit endpoints used here: one fetches banner data by org id and app key, and
 * the other downloads a file from a full URL as a raw body.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface;

import com.cc.chiChaoKeJi.daoshenghehe.mvp.entity.BannerResult;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * 说明：获取请求数据接口
 */
public interface IBannerService {
    @GET("sendCarouselOfAppLogin.do")
    Observable<BannerResult> getDataResults(@Query("orgId") String orgId, @Query("appKey") String appAuth);
    @GET
    Observable<ResponseBody> downLoadFile(@Url String fileUrl);
}
