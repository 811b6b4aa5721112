/*
 * Turns API responses and failures into success or error callbacks before subclasses see them.
 * onSuccess sends a response that is not successful and has a non-empty status to onApiError, and
 * every other response to onApiSuccess. onError tries to parse an HTTP error body into an ApiResp
 * and otherwise wraps the throwable. onApiError shows a toast chosen by failure kind, may
 * broadcast a logout event, and then calls onApiFailure on every path.
 */
package com.engine.sdk.net;

import android.text.TextUtils;
import android.util.Log;

import com.engine.sdk.core.R;
import com.engine.sdk.utils.ToastUtils;
import com.engine.sdk.utils.fastjson.JsonUtils;
import com.wtuadn.rxbus.RxBus;

import io.reactivex.observers.DisposableSingleObserver;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.ResponseBody;

import org.mym.plog.PLog;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * 预处理
 */
public abstract class ApiSingleObserver<T> extends DisposableSingleObserver<ApiResp<T>> {

    @Override
    public void onSuccess(ApiResp<T> apiResp) {
        // 预处理,
        if (businessErrorHandle(apiResp)) return;
        // A failed response whose status is empty fails this test, so it reaches onApiSuccess
        // rather than the error path.
        if (!apiResp.isSuccess()&&!TextUtils.isEmpty(apiResp.getStatus())) {
            Log.e("apiResp", apiResp.toString());
            onApiError(apiResp);
        } else {
            Log.e("apiResp", apiResp.toString());
            onApiSuccess(apiResp);
        }
    }

    @Override
    public void onError(Throwable t) {
        // 预处理,
        ApiResp apiResp = null;
        // Only businessErrorHandle can set this; because that hook returns false, onApiError runs
        // for every error.
        boolean isDeal = false;

        // Any exception while reading or parsing the error body is swallowed, and the code falls
        // back to wrapping t below.
        try {
            if (t instanceof HttpException) {
                HttpException httpt = (HttpException) t;
                Response<?> response = httpt.response();
                ResponseBody responseBody = response.errorBody();
                if (responseBody != null) {
                    // Parses the error body as JSON; if parsing yields null, an ApiResp wrapping
                    // the throwable is used instead.
                    apiResp = JsonUtils.getObject(responseBody.string(), ApiResp.class);
                    if (apiResp == null) {
                        apiResp = new ApiResp(t);
                    }
                    isDeal = businessErrorHandle(apiResp);
                }

            }

        } catch (Exception e1) {

        }
        t.printStackTrace();
        if (apiResp == null) {
            apiResp = new ApiResp(t);
        }

        if (!isDeal) {
            onApiError(apiResp);
        }
    }

    public abstract void onApiSuccess(ApiResp<T> apiResp);

    public abstract void onApiFailure(ApiResp<T> apiResp);

    public void onApiError(ApiResp<T> apiResp) {
        PLog.empty();
        // Unknown host or timeout shows the check-network text, other HTTP exceptions a
        // bad-address text, a missing error message the host_unknown_exception text, and otherwise
        // the server's own message.
        if (apiResp.getThrowable() instanceof UnknownHostException || apiResp.getThrowable() instanceof SocketTimeoutException) {
            ToastUtils.show(R.string.check_network);
        } else if (apiResp.getThrowable() instanceof HttpException) {
            ToastUtils.show("网络地址错误");
        } else if (apiResp.getErrorMessage() == null) {
            ToastUtils.show(R.string.host_unknown_exception);
        } else {
            PLog.e(apiResp.getErrorCode());
            PLog.e(apiResp.getErrorMessage());
            // Error code SRMSRM.3 also posts a LOGOUT event on RxBus before the message is shown.
            if(!TextUtils.isEmpty(apiResp.getErrorCode())&&apiResp.getErrorCode().equals("SRMSRM.3")){
                RxBus.post("LOGOUT", "SRMSRM.3");
            }
            ToastUtils.show(apiResp.getErrorMessage());

        }
        // Reached from every branch, so a subclass always gets onApiFailure after the toast.
        onApiFailure(apiResp);
    }

    /**
     * 扩展的接口预处理
     *
     * @param apiResp
     * @return true if handle this error code
     */
    private boolean businessErrorHandle(ApiResp apiResp) {
        // Hook for claiming specific error codes; returning true would stop the default handling
        // in both onSuccess and onError.
        return false;

    }

}
