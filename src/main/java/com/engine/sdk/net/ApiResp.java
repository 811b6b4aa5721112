/*
 * Holds one API response. A failure built from a Throwable keeps status null, so isSuccess reports
 * false for it, just as it does for any server status other than SUCCEED.
 */
package com.engine.sdk.net;

/**
 * 接口返回的统一结构: {status: SUCCEED|FAILED, data, errorCode, errorMessage}
 */
public class ApiResp<T> {
    public static final String SUCCEED = "SUCCEED";

    private String status;
    private T data;
    private String errorCode;
    private String errorMessage;
    /**
     * transient keeps the exception out of Java serialization; only the Throwable constructor sets
     * it.
     */
    private transient Throwable throwable;

    public ApiResp() {
    }

    /** 网络或解析失败时包装异常 */
    public ApiResp(Throwable throwable) {
        this.throwable = throwable;
        // A null throwable gives a null message.
        this.errorMessage = throwable == null ? null : throwable.getMessage();
    }

    public boolean isSuccess() {
        // Calling equals on the constant makes a null status read as failure without throwing; the
        // match is case-sensitive.
        return SUCCEED.equals(status);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return "ApiResp{status='" + status + "', data=" + data + ", errorCode='" + errorCode
                + "', errorMessage='" + errorMessage + "', throwable=" + throwable + "}";
    }
}
