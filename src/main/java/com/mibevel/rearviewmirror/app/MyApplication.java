/*
 * Application entry point that initializes global components once, on startup, in a fixed order.
 * The existing comments note which later components depend on earlier ones, so reordering these
 * calls can break startup.
 */
package com.mibevel.rearviewmirror.app;

import com.car.ad.ADManager;
import com.car.cloud.WebSocketUtil;
import com.car.control.ad.AppADClient;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.cloud.CloudConfig;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.engine.sdk.app.BaseApplication;
import com.baidu.mapapi.SDKInitializer;
import com.facebook.FacebookSdk;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.NoEncryption;

/**
 * 应用入口: 初始化全局组件
 */
public class MyApplication extends BaseApplication {
    /**
     * Null until onCreate has run.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the initializations below, so anything they call can already use getInstance.
        instance = this;
        // 地图 SDK (ShareUtil 等读取 BMapManager.getContext())
        SDKInitializer.initialize(this);
        // Facebook SDK (CloudConfig.LoginUser.reset 读取 Profile), 应用 id 见清单 meta-data
        FacebookSdk.sdkInitialize(this);
        // 本地键值存储
        Hawk.init(this).setEncryption(new NoEncryption()).build();
        // 云账号与本地库, 之后才能建通知管理(登录保存时会用到)
        CloudConfig.initialize(this);
        CarNotificationManager.create();
        // 云端websocket(用户端)
        WebSocketUtil.create(this, WebSocketUtil.TYPE_USER);
        // 广告
        ADManager.initialize(this, new AppADClient(this));
        // 手机Wi-Fi上的行车记录仪
        RemoteCameraConnectManager.create(this);
    }
}
