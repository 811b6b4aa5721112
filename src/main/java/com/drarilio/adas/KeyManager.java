package com.drarilio.adas;

import android.content.Context;
import android.os.Handler;

import com.drarilio.adas.http.HttpCallback;
import com.drarilio.adas.http.HttpClient2;
import com.drarilio.adas.http.Result;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the licence server: asks for this install's uuid and for the device's SecretKey,
 * which is stored as "key,epochSeconds" in files/SecretKey.
 */
public class KeyManager {
    /** Message sent to the handler after a key request: arg1 is the server's ret (0 = key stored). */
    public static final int MSG_KEY_RESULT = 3;
    private static final String UUID_URL = "https://sdk.example/uuid_request";
    private static final String KEY_URL = "https://sdk.example/key_request";
    private static KeyManager instance;
    private final Context mContext;
    private Handler mHandler;

    private KeyManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized KeyManager getInstance(Context context) {
        if (instance == null) instance = new KeyManager(context);
        return instance;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** Blocking; returns the server's JSON ({"ret":0,"uuid":...}) or null on a network error. */
    public String requestUuid() {
        Map<String, String> params = new HashMap<>();
        params.put("imei", AdasInterface.sDeviceCode == null ? "" : AdasInterface.sDeviceCode);
        return HttpClient2.getInstance(mContext).postSync(UUID_URL, params);
    }

    /** Asks for the device's key; a key in the reply ({"ret":0,"key":...}) is stored. */
    public void requestKey(String deviceCode) {
        Map<String, String> params = new HashMap<>();
        params.put("imei", deviceCode);
        params.put("uuid", AdasInterface.sUuid == null ? "" : AdasInterface.sUuid);
        HttpClient2.getInstance(mContext).postAsync(KEY_URL, new HttpCallback<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Result<String> result) {
                int ret = -1;
                try {
                    JSONObject json = new JSONObject(result.getData());
                    ret = json.getInt("ret");
                    if (ret == 0) {
                        AppUtils.writeSecretKey(mContext.getFilesDir() + File.separator + "SecretKey",
                                json.getString("key") + "," + System.currentTimeMillis() / 1000L);
                    }
                } catch (Exception e) {
                    AppUtils.logInfo("request key: " + e.getLocalizedMessage());
                }
                if (mHandler != null) mHandler.obtainMessage(MSG_KEY_RESULT, ret, 0).sendToTarget();
            }

            @Override
            public void onError(String s) {
                AppUtils.logInfo("request key failed: " + s);
            }

            @Override
            public void onNoNetwork(String s) {
            }

            @Override
            public void onFinish() {
            }
        }, params);
    }
}
