// Stand-in for the Tencent XG push SDK (not served): only the members this app calls.
// Registration makes (once) and stores a local token and reports it on the main thread; no push server is reached.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        String token = XGPushConfig.getToken(context);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            XGPushConfig.prefs(context).edit().putString(XGPushConfig.KEY_TOKEN, token).apply();
        }
        if (XGPushConfig.debug) Log.d("XGPush", "registered, token " + token);
        final String result = token;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result, 0));
        }
    }

    /** The click that opened this activity, or null when it was not opened from a push notification. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.hasExtra(XGPushClickedResult.EXTRA_CLICKED)) return null;
        String content = intent.getStringExtra(XGPushClickedResult.EXTRA_CLICKED);
        intent.removeExtra(XGPushClickedResult.EXTRA_CLICKED);
        return new XGPushClickedResult(content);
    }

    public static void onActivityStoped(Activity activity) {
    }
}
