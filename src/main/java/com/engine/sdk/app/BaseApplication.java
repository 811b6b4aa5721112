/*
 * Records the running Application in a static field during onCreate so helpers without a Context
 * can reach it; the field is null until onCreate runs.
 */
package com.engine.sdk.app;

import android.app.Application;

/**
 * 保存全局 Application (ToastUtils 等工具类使用)
 */
public class BaseApplication extends Application {
    public static Application baseApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        baseApplication = this;
    }
}
