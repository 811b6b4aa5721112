package com.car.control.wxapi;

import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Asks WeChat for a sign-in (plain stand-in). WeChat answers to the app's own
 * wxapi.WXEntryActivity, so the listener is kept but not called from here.
 */
public class WXLoginHepler {

    public interface WXLoginListener {
        void onWXLoginSuccess();
    }

    private final Context mContext;
    private final WXLoginListener mListener;
    private final IWXAPI mApi;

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
        if (!mApi.isWXAppInstalled() || !mApi.sendReq(req)) {
            Toast.makeText(mContext, "WeChat is not available", Toast.LENGTH_SHORT).show();
        }
    }
}
