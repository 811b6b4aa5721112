/*
 * Verifies a secret key stored for the device: it loads the stored uuid and the SecretKey file,
 * checks the key through AdasJniInterface and schedules timer tasks that request or recheck the
 * key. State lives in package-private fields that UuidFetchTask, VerifyTask and SecretRecheckTask
 * read and write directly, including verifyResult, recheckResult and the shared retryCount. Uuid
 * fetching runs on a private HandlerThread, while verification tasks run on a new Timer thread for
 * each call.
 */
package com.drarilio.adas;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.File;
import java.util.Timer;

public class DeviceAuthManager {
    /**
     * 0 means not yet verified; the tasks keep polling while it is 0, and SecretRecheckTask treats
     * 1 as verified.
     */
    int verifyResult = 0;
    int recheckResult = 0;
    Context mContext;
    Handler mHandler;
    String uuid;
    /**
     * Shared attempt counter: UuidFetchTask and VerifyTask each stop after 5, and refreshUuid and
     * startVerification reset it to 0.
     */
    int retryCount = 0;
    private HandlerThread handlerThread;
    Handler networkHandler;
    Runnable uuidFetchTask = new UuidFetchTask(this);

    public DeviceAuthManager(Context context, Handler handler) {
        mContext = context;
        KeyManager.getInstance(mContext).setHandler(handler);
        mHandler = handler;
        // A missing Uuid file leaves uuid null, which TextUtils.isEmpty treats like an empty
        // value.
        uuid = AppUtils.readFileTextSafe(mContext.getFilesDir().toString() + File.separator + "Uuid");
        AdasInterface.sUuid = uuid;
        handlerThread = new HandlerThread("network handler");
        handlerThread.start();
        // networkHandler runs its posted Runnables on the thread started above, away from the
        // caller's thread.
        networkHandler = new Handler(handlerThread.getLooper());
    }

    public int getVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(int verifyResult) {
        this.verifyResult = verifyResult;
    }

    public void setRecheckResult(int recheckResult) {
        this.recheckResult = recheckResult;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * With a stored uuid this goes straight to verification; otherwise UuidFetchTask polls for one
     * every 10 seconds.
     */
    public void refreshUuid() {
        uuid = AppUtils.readFileTextSafe(mContext.getFilesDir().toString() + File.separator + "Uuid");
        if (!TextUtils.isEmpty(uuid)) {
            startVerification();
        } else {
            retryCount = 0;
            networkHandler.postDelayed(uuidFetchTask, 10000L);
        }
    }

    public void startVerification() {
        retryCount = 0;
        // The file holds two comma-separated parts: the key, then its generation time in epoch
        // seconds, which SecretRecheckTask parses.
        String fullKey = AppUtils.readFileText(mContext.getFilesDir().toString() + File.separator + "SecretKey");
        if (!TextUtils.isEmpty(fullKey) && fullKey.contains(",")) {
            String[] temp = fullKey.split(",");
            AppUtils.logInfo("secretKey111 is ***");
            if (!TextUtils.isEmpty(AdasInterface.sDeviceCode)) {
                // Verification is skipped until a device code is known; SecretRecheckTask retries
                // it on each tick.
                verifyResult = AdasJniInterface.verifySecretKey(mContext, temp[0], "PASSPHRASE_PLACEHOLDER");
            }
            AppUtils.logInfo("verifyResult = " + verifyResult);
            Timer timer = new Timer();
            // Each call creates a new Timer; the first recheck runs after 15 s, then every 10 s.
            timer.schedule(new SecretRecheckTask(this, temp, timer), 15 * 1000, 10 * 1000);
        } else {
            Timer timer = new Timer();
            // Without a usable key, VerifyTask requests one, starting after 15 s if there is no
            // uuid yet or after 3 s if there is.
            timer.schedule(new VerifyTask(this, timer), TextUtils.isEmpty(uuid) ? 15 * 1000 : 3 * 1000,
                    10 * 1000);
        }
    }
}
