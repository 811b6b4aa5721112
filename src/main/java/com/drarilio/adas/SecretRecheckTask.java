/*
 * Timer task for a stored key: on each tick it refreshes the device code, retries local
 * verification while verifyResult is 0, and uses the key's age to decide whether to discard the
 * key, request a recheck through KeyManager or stop. Age is the difference in seconds between now
 * and secretParts[1]. recheckResult is only read here; DeviceAuthManager.setRecheckResult changes
 * it.
 */
package com.drarilio.adas;

import android.text.TextUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

class SecretRecheckTask extends TimerTask {
    final DeviceAuthManager manager;
    final String[] secretParts;
    final Timer timer;

    SecretRecheckTask(DeviceAuthManager manager, String[] secretParts, Timer timer) {
        this.manager = manager;
        this.secretParts = secretParts;
        this.timer = timer;
    }

    @Override
    public void run() {
        AdasInterface.sDeviceCode = AppUtils.getDeviceCode(manager.mContext);
        AppUtils.logInfo("recheck verify = " + manager.recheckResult + manager.verifyResult);
        if (manager.verifyResult == 0 && !TextUtils.isEmpty(AdasInterface.sDeviceCode)) {
            manager.verifyResult = AdasJniInterface.verifySecretKey(manager.mContext, secretParts[0], "PASSPHRASE_PLACEHOLDER");
        }
        // secretParts[1] must be decimal epoch seconds; a missing or non-numeric value throws and
        // ends this Timer's thread.
        long generateTime = Long.parseLong(secretParts[1]);
        long current = System.currentTimeMillis() / 1000L;
        AppUtils.logInfo("recheck = " + manager.recheckResult);
        // 2592000 s is 30 days: an older key is deleted while online and the timer is cancelled,
        // but this tick still runs the checks below.
        if (current - generateTime > 2592000L && AppUtils.isNetworkAvailable(manager.mContext)) {
            new File(manager.mContext.getFilesDir().toString() + File.separator + "SecretKey").delete();
            timer.cancel();
        }
        // 604800 s is 7 days. For a key generated 8 days ago, current - generateTime is 691200, so
        // while recheckResult is 0 a key request goes out on every tick; -1 clears verification
        // and deletes the key, and any other nonzero value just stops the timer.
        if (current - generateTime > 604800L) {
            if (manager.recheckResult == 0) {
                // request check
                AppUtils.logInfo("recheck verify = " + manager.recheckResult);
                if (!TextUtils.isEmpty(AdasInterface.sDeviceCode)) {
                    KeyManager.getInstance(manager.mContext).requestKey(AdasInterface.sDeviceCode);
                }
            } else {
                if (manager.recheckResult == -1) {
                    AppUtils.logInfo("recheck failed = " + manager.recheckResult);
                    manager.verifyResult = 0;
                    new File(manager.mContext.getFilesDir().toString() + File.separator + "SecretKey").delete();
                }
                AppUtils.logInfo("recheck timer cancel = " + manager.recheckResult);
                timer.cancel();
            }
        } else {
            // Within 7 days, the timer stops once the key has verified and the clock is past a
            // fixed epoch-seconds threshold.
            if (manager.verifyResult == 1 && current > 1470153600L) {
                AppUtils.logInfo("recheck timer.cancel()");
                timer.cancel();
            }
        }
    }
}
