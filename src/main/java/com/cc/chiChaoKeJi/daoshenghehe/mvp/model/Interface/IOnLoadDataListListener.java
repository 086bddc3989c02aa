/*
 * Callback that a model uses to deliver either a loaded value or its error.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.model.Interface;

/**
 * 说明：数据加载回调接口
 */
public interface IOnLoadDataListListener<T> {
    void onSuccess(T t);
    void onFailure(Throwable e);
}
