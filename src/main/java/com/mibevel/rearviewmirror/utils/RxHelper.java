package com.mibevel.rearviewmirror.utils;

import io.reactivex.SingleTransformer;

/**
 * 线程切换: io线程执行, 主线程回调 (same as com.engine.sdk.utils.RxHelper)
 */
public class RxHelper {

    public static <T> SingleTransformer<T, T> io2mainSingle() {
        return com.engine.sdk.utils.RxHelper.io2mainSingle();
    }
}
