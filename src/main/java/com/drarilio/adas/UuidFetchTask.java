/*
 * Runnable posted to DeviceAuthManager's network handler. It fetches a uuid through KeyManager,
 * stores it in the Uuid file, the manager and AdasInterface.sUuid, then sends message 2 to the
 * manager's handler. It reposts itself every 10 seconds until a uuid is known or five attempts
 * have failed.
 */
package com.drarilio.adas;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONObject;

class UuidFetchTask implements Runnable {
    final DeviceAuthManager manager;

    UuidFetchTask(DeviceAuthManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(manager.uuid)) {
            // Only attempts made while online count toward the limit of 5; offline ticks just
            // repost, so polling goes on until a network appears.
            if (AppUtils.isNetworkAvailable(manager.mContext) && manager.retryCount < 5) {
                AdasInterface.sDeviceCode = AppUtils.getDeviceCode(manager.mContext);
                String requestUuid = KeyManager.getInstance(manager.mContext).requestUuid();//请求uuid;
                try {
                    JSONObject result = new JSONObject(requestUuid);
                    // The reply must have ret 0 and a uuid field; the file is written first so
                    // that a later DeviceAuthManager construction loads the same uuid.
                    if (result.getInt("ret") == 0) {
                        //保存uuid写入本地
                        AppUtils.writeFileText(manager.mContext.getFilesDir().toString() + File.separator + "Uuid", result.getString("uuid"));
                        manager.uuid = result.getString("uuid");
                        AdasInterface.sUuid = manager.uuid;
                        manager.mHandler.sendEmptyMessage(2);
                        return;
                    } else {
                        AppUtils.logInfo("request uuid:" + requestUuid);
                    }
                } catch (Exception e) {
                    AppUtils.logInfo(e.getLocalizedMessage());
                }
                manager.retryCount++;
            }
            // After 5 failed attempts the task stops without reposting; refreshUuid resets
            // retryCount and starts it again.
            if (manager.retryCount >= 5) {
                return;
            }
        }
        if (TextUtils.isEmpty(manager.uuid)) {
            manager.networkHandler.postDelayed(manager.uuidFetchTask, 10000L);
        }
    }
}
