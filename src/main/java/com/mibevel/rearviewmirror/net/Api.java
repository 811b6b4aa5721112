/*
 * Builds one Retrofit service on demand and sends every request through it. Each call has its
 * parameters filtered and carries the stored login token. Its body is turned into either raw text
 * or an ApiResp whose data stays a JSON string. The public statics are thin wrappers, and the
 * generic overloads only recast the same Single so callers can name a type. Requests run on
 * whichever thread subscribes, because the RxJava adapter is created in its synchronous form.
 */
package com.mibevel.rearviewmirror.net;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.engine.sdk.net.ApiResp;
import com.engine.sdk.net.ApiUtils;
import com.mibevel.rearviewmirror.constant.PrefConstant;
import com.orhanobut.hawk.Hawk;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import okhttp3.ConnectionPool;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * 网络请求: 网关 UrlHelper.baseUrl, GET 为查询参数, POST 为json, 图片为multipart; 请求头带登录token.
 * 返回 {status, data, errorCode, errorMessage}, data 以字符串(json)交给调用方.
 * 带类型参数的写法 Api.getRequest&lt;String&gt;(..) 调用的是末尾空可变参数的重载.
 */
public class Api {

    interface Service {
        @GET
        Single<ApiResp<String>> get(@Url String url, @QueryMap Map<String, Object> params);

        @POST
        Single<ApiResp<String>> post(@Url String url, @Body okhttp3.RequestBody body);

        @Multipart
        @POST
        Single<ApiResp<String>> postImage(@Url String url, @Part List<MultipartBody.Part> parts);

        @GET
        Single<String> getString(@Url String url, @QueryMap Map<String, Object> params);
    }

    private static Service service;

    /**
     * Built once under the class lock, so the base URL read here and the client settings stay
     * fixed from then on. Later changes to UrlHelper are not picked up.
     */
    private static synchronized Service service() {
        if (service == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    // OkHttp 3.14 hands a pooled connection that a cancelled call has closed to the next call, whose
                    // retries then loop on the closed socket without end: no connection is kept for another call
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        // The token is read from Hawk on every request rather than at build time,
                        // so login and logout take effect on the next call without rebuilding the
                        // service.
                        String token = Hawk.get(PrefConstant.INSTANCE.getUSER_TOKEN());
                        // A missing or empty token sends the request without the header at all.
                        if (!TextUtils.isEmpty(token)) {
                            request = request.newBuilder().header("token", token).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
            service = new Retrofit.Builder()
                    .baseUrl(UrlHelper.INSTANCE.getbaseUrl())
                    .client(client)
                    .addConverterFactory(new RespConverterFactory())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(Service.class);
        }
        return service;
    }

    /** 去掉值为null的参数(Retrofit不接受null的查询参数) */
    private static Map<String, Object> query(Map<String, ?> params) {
        // A null map gives an empty map. For example, {page=1, key=null} becomes {page=1}.
        Map<String, Object> map = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) map.put(e.getKey(), e.getValue());
            }
        }
        return map;
    }

    public static Single<ApiResp<String>> getRequest(String url, Map<String, ?> params) {
        return service().get(url, query(params));
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> Single<ApiResp<T>> getRequest(String url, Map<String, ?> params, T... none) {
        // The array parameter is never read and the cast only relabels the Single, so whatever T
        // is named, data still holds the String set by RespConverterFactory.
        return (Single<ApiResp<T>>) (Single<?>) getRequest(url, params);
    }

    public static Single<ApiResp<String>> postRequest(String url, String json) {
        return service().post(url, ApiUtils.bodyOf(json));
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> Single<ApiResp<T>> postRequest(String url, String json, T... none) {
        return (Single<ApiResp<T>>) (Single<?>) postRequest(url, json);
    }

    public static Single<ApiResp<String>> postImage(String url, List<MultipartBody.Part> parts) {
        return service().postImage(url, parts);
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> Single<ApiResp<T>> postImage(String url, List<MultipartBody.Part> parts, T... none) {
        return (Single<ApiResp<T>>) (Single<?>) postImage(url, parts);
    }

    /** 绝对地址的GET请求, 返回原始文本 */
    public static Single<String> getRequestString(String url, Map<String, ?> params) {
        return service().getString(url, query(params));
    }

    /** ApiResp: data为json对象/数组时转为json字符串; String: 原始文本 */
    static class RespConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Matched by identity, so only a plain String return type gets the raw body text;
            // getString is the one such method in Service.
            if (type == String.class) {
                return ResponseBody::string;
            }
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ApiResp.class) {
                return body -> {
                    JSONObject obj = JSON.parseObject(body.string());
                    ApiResp<String> resp = new ApiResp<>();
                    // When parsing yields null, the response is returned with all four fields
                    // unset rather than failing.
                    if (obj != null) {
                        resp.setStatus(obj.getString("status"));
                        // getString hands back a nested object or array as its JSON text, so
                        // callers parse data themselves. A missing key leaves the field null.
                        resp.setData(obj.getString("data"));
                        resp.setErrorCode(obj.getString("errorCode"));
                        resp.setErrorMessage(obj.getString("errorMessage"));
                    }
                    return resp;
                };
            }
            // Returning null lets Retrofit look for another converter for types this factory does
            // not handle.
            return null;
        }
    }
}
