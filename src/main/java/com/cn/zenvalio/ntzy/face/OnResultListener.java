/*
 * Receives the outcome of a FaceApiService request: either the parsed result or a FaceException.
 */
package com.cn.zenvalio.ntzy.face;

/**
 * FaceApiService 的回调，在主线程调用.
 */
public interface OnResultListener<T> {
    void onResult(T result);

    void onError(FaceException error);
}
