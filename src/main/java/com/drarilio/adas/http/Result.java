/*
 * Holds a request's code, msg and data; only data has accessors, so code and msg stay null and
 * print as null in toString.
 */
package com.drarilio.adas.http;

/**
 * 请求结果: code, msg, data
 */
public class Result<T> {
    private String code;
    private String msg;
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Result{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
