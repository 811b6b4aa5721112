/*
 * Timer task used when no stored key exists: every 10 seconds it asks KeyManager for a key while
 * verifyResult is still 0, and cancels its timer once verifyResult is nonzero or five requests
 * have been sent.
 */
package com.drarilio.adas;

import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

class VerifyTask extends TimerTask {
    final DeviceAuthManager manager;
    final Timer timer;

    VerifyTask(DeviceAuthManager manager, Timer timer) {
        this.manager = manager;
        this.timer = timer;
    }

    @Override
    public void run() {
        AdasInterface.sDeviceCode = AppUtils.getDeviceCode(manager.mContext);
        AppUtils.logInfo("verifyResult = " + manager.verifyResult);
        if (manager.verifyResult == 0 && manager.retryCount < 5) {
            // A tick without a device code or a network sends nothing and does not count toward
            // the 5 attempts.
            if (!TextUtils.isEmpty(AdasInterface.sDeviceCode) && AppUtils.isNetworkAvailable(manager.mContext)) {
                KeyManager.getInstance(manager.mContext).requestKey(AdasInterface.sDeviceCode);
                manager.retryCount++;
            }
        } else {
            timer.cancel();
            AppUtils.logInfo("timer cancel verifyResult = " + manager.verifyResult);
        }
    }
}
