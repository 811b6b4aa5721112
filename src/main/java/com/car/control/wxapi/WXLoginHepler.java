/*
 * Ties a WeChat sign-in request to its answer. loginWX subscribes for one SendAuth.Resp on the
 * RxBus before sending the request. The response code is traded for an access token, then the
 * token and openid for the user's profile, and the profile overwrites the current cloud user. Each
 * step runs in an HttpRequestManager callback, and a failing step is logged and ends the chain
 * without telling the listener.
 */
package com.car.control.wxapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.car.control.cloud.CloudConfig;
import com.car.control.util.HttpRequestManager;
import com.mibevel.rearviewmirror.constant.RxBusConstant;
import com.mibevel.rearviewmirror.constant.WXConstant;
import com.mibevel.rearviewmirror.net.UrlHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wtuadn.rxbus.RxBus;

import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

/**
 * Asks WeChat for a sign-in. WeChat answers to the app's own wxapi.WXEntryActivity, which posts the
 * approved auth on the RxBus (WX_LOGIN); its code is exchanged at WeChat's API for the user, who becomes
 * the cloud user, and the listener is told.
 */
public class WXLoginHepler {

    public interface WXLoginListener {
        void onWXLoginSuccess();
    }

    private final Context mContext;
    private final WXLoginListener mListener;
    private final IWXAPI mApi;
    private Disposable mAuth;

    public WXLoginHepler(Context context, WXLoginListener listener) {
        mContext = context;
        mListener = listener;
        mApi = WXAPIFactory.createWXAPI(context, WXManager.APP_ID, true);
        mApi.registerApp(WXManager.APP_ID);
    }

    public void loginWX() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "carcloud_login";
        // Subscribes only when no earlier subscription is still waiting, so repeated calls do not
        // start parallel exchanges; take(1) ends it after the first response.
        if (mAuth == null || mAuth.isDisposed()) {
            mAuth = RxBus.observe(RxBusConstant.WX_LOGIN, SendAuth.Resp.class).take(1).subscribe(resp -> get(UrlHelper.INSTANCE.getWX_ACCESS_TOKEN()
                    + "?appid=" + WXConstant.APP_ID + "&secret=" + WXConstant.APP_SECRET + "&code=" + resp.code + "&grant_type=authorization_code",
                    token -> get(UrlHelper.INSTANCE.getWX_USERINFO() + "?access_token=" + token.getString("access_token") + "&openid=" + token.getString("openid"),
                    this::signedIn)));
        }
        mApi.sendReq(req);
    }

    interface Reply {
        void on(JSONObject json) throws Exception;
    }

    /**
     * Any failure in parsing or in reply is caught and logged here, including a null result that
     * fails to parse, so later steps never run.
     */
    private static void get(String url, Reply reply) {
        HttpRequestManager.instance().requestHttps(url, result -> {
            try {
                reply.on(new JSONObject(result));
            } catch (Exception e) {
                Log.w("WXLoginHepler", url + ": " + result, e);
            }
        });
    }

    private void signedIn(JSONObject info) throws Exception {
        CloudConfig.LoginUser user = CloudConfig.curUser();
        // Cleared before filling so no field from a previous account survives; getString throws if
        // a key is absent, aborting before save.
        user.reset();
        user.openid = info.getString("openid");
        user.unionid = info.getString("unionid");
        user.nickname = info.getString("nickname");
        user.imageurl = info.getString("headimgurl");
        user.save();
        // This runs on an HTTP worker thread, so the listener call is moved to the main thread.
        new Handler(Looper.getMainLooper()).post(mListener::onWXLoginSuccess);
    }
}
