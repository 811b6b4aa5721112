/*
 * Transformers for compose() that subscribe upstream on the io scheduler and deliver results on
 * the Android main thread.
 */
package com.engine.sdk.utils;

import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 线程切换: io线程执行, 主线程回调
 */
public class RxHelper {

    /**
     * For Single, both onSuccess and onError arrive on the main thread.
     */
    public static <T> SingleTransformer<T, T> io2mainSingle() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * For Observable, each item and the terminal event arrive on the main thread.
     */
    public static <T> ObservableTransformer<T, T> io2mainObservable() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
