/*
 * Makes a new Retrofit for each call; nothing is cached between calls.
 */
package com.cc.chiChaoKeJi.daoshenghehe.utils.retrofitUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients: JSON through Gson, calls as RxJava2 Observables.
 */
public class RetrofitUtils {

    public Retrofit getRetrofit(String baseUrl) {
        // Retrofit rejects a base URL whose path does not end in "/" and throws here.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
