package com.car.control.ad;

import android.content.Context;
import android.os.Build;

import com.car.ad.IADClient;
import com.car.control.cloud.CloudConfig;

import java.io.File;

/**
 * Ad client details from the signed-in cloud user: id = cloud author id (0 until the cloud login
 * answers), token = unionid. Ad files go to files/ad.
 */
public class AppADClient implements IADClient {
    private final Context mContext;

    public AppADClient(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public long getClientID() {
        return CloudConfig.curUser().authorid;
    }

    @Override
    public String getClientToken() {
        String unionid = CloudConfig.curUser().unionid;
        return unionid == null || unionid.isEmpty() ? null : unionid;
    }

    @Override
    public String getClientCity() {
        return "";
    }

    @Override
    public String getClientModel() {
        return Build.MODEL;
    }

    @Override
    public long getClientTime() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public String getClientADDirPath() {
        File dir = new File(mContext.getFilesDir(), "ad");
        dir.mkdirs();
        return dir.getPath();
    }
}
