/*
 * Process-wide WeChat open-SDK handle, created once on the application context and registered with
 * APP_ID. It shares web links and forwards payment requests, and both methods return the SDK's
 * answer to sendReq.
 */
package com.car.control.wxapi;

import android.graphics.Bitmap;

import com.mibevel.rearviewmirror.app.MyApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat share and pay requests through the open SDK.
 */
public class WXManager {
    /**
     * Package-private so WXLoginHepler registers with the same id.
     */
    static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static WXManager sInstance;
    private final IWXAPI mApi;

    private WXManager() {
        mApi = WXAPIFactory.createWXAPI(MyApplication.getInstance(), APP_ID, true);
        mApi.registerApp(APP_ID);
    }

    public static synchronized WXManager getInstance() {
        if (sInstance == null) {
            sInstance = new WXManager();
        }
        return sInstance;
    }

    /** Shares a link to a chat (timeline false) or to Moments (timeline true). */
    public boolean shareWebPage(boolean timeline, String url, String title, String description, Bitmap thumb) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        if (thumb != null) {
            // Scaled to 120x120 whatever the source aspect ratio; the caller's bitmap is left as
            // it was.
            msg.setThumbImage(Bitmap.createScaledBitmap(thumb, 120, 120, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with the send time in milliseconds.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return mApi.sendReq(req);
    }

    /**
     * The caller fills in the PayReq; it is sent unchanged.
     */
    public boolean sendPayReq(PayReq req) {
        return mApi.sendReq(req);
    }
}
