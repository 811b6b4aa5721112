package com.mibevel.rearviewmirror.ui.camerapreview.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.car.control.dvr.CameraView;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.base.BaseActivity;
import com.mibevel.rearviewmirror.base.StatusBarUtil;
import com.mibevel.rearviewmirror.ui.camerapreview.callBack.PreviewCallBack;
import com.mibevel.rearviewmirror.ui.camerapreview.event.MessageEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**
 * 视频回看: the dashcam's live and recorded video in a CameraView. When no dashcam is connected,
 * the view asks for the Wi-Fi dialog, which leads to the system Wi-Fi settings.
 */
public class CameraPreviewActivity extends BaseActivity implements PreviewCallBack {
    private CameraView mCameraView;
    private AlertDialog mWifiDialog;

    @Override
    protected int loadContentLayout() {
        return R.layout.activity_camera_preview;
    }

    @Override
    protected void process(Bundle savedInstanceState) {
        StatusBarUtil.setColor(this, 0xFFFFFFFF);
        StatusBarUtil.setStatusBarLightMode(this);
        mCameraView = (CameraView) findViewById(R.id.camera_view);
        findViewById(R.id.img_camera_preview_back).setOnClickListener(v -> finish());
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMessageEvent(MessageEvent event) {
        if ("showwifiDialog".equals(event.getMessage())) {
            showwifiDialog();
        }
    }

    @Override
    public void showwifiDialog() {
        if (mWifiDialog == null) {
            mWifiDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.camera_preview_wifi_title)
                    .setMessage(R.string.camera_preview_wifi_message)
                    .setPositiveButton(R.string.camera_preview_wifi_settings,
                            (dialog, which) -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
        mWifiDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (RemoteCameraConnectManager.getCurrentServerInfo() != null) {
            mCameraView.startPreview();
        } else {
            showwifiDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mCameraView.stopPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
