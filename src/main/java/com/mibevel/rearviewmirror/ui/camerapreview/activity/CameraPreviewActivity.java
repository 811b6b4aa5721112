/*
 * Shows the dashcam camera view and keeps it in step with the car's control socket. The socket
 * callback is registered on each resume and removed on each pause, while the EventBus subscription
 * lasts from process to onDestroy. On resume, the activity either starts preview or asks for
 * Wi-Fi, depending on whether a current server is recorded. Socket open and close events then flip
 * the view between connected and disconnected.
 */
package com.mibevel.rearviewmirror.ui.camerapreview.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.car.control.CarWebSocketClient;
import com.car.control.browser.FileInfo;
import com.car.control.dvr.CameraView;
import com.car.control.dvr.UserItem;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.base.BaseActivity;
import com.mibevel.rearviewmirror.base.StatusBarUtil;
import com.mibevel.rearviewmirror.ui.camerapreview.callBack.PreviewCallBack;
import com.mibevel.rearviewmirror.ui.camerapreview.event.MessageEvent;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**
 * 视频回看: the dashcam's live and recorded video in a CameraView. When no dashcam is connected,
 * the view asks for the Wi-Fi dialog, which leads to the system Wi-Fi settings. The device's answers on the
 * control channel reach the view: its SD card and recording status, and the photo taken.
 */
public class CameraPreviewActivity extends BaseActivity implements PreviewCallBack,
        CarWebSocketClient.CarWebSocketClientCallback {
    private CameraView mCameraView;
    private AlertDialog mWifiDialog;

    @Override
    protected int loadContentLayout() {
        return R.layout.activity_camera_preview;
    }

    @Override
    protected void process(Bundle savedInstanceState) {
        // White bar with dark icons; below Android M the icon change does nothing, so the icons
        // stay light.
        StatusBarUtil.setColor(this, 0xFFFFFFFF);
        StatusBarUtil.setStatusBarLightMode(this);
        mCameraView = (CameraView) findViewById(R.id.camera_view);
        findViewById(R.id.img_camera_preview_back).setOnClickListener(v -> finish());
        // Paired with unregister in onDestroy. EventBus throws on a second registration of the
        // same subscriber, so this must run once per instance.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMessageEvent(MessageEvent event) {
        // Only this message name is handled; any other MessageEvent on the bus is ignored here.
        if ("showwifiDialog".equals(event.getMessage())) {
            showwifiDialog();
        }
    }

    @Override
    public void showwifiDialog() {
        // The dialog is built once and reused, so repeated requests show the same instance instead
        // of stacking new dialogs.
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
        // instance() can be null before the client exists, so each use is null-checked.
        // Registering on every resume pairs with unregistering in onPause.
        if (CarWebSocketClient.instance() != null) {
            CarWebSocketClient.instance().registerCallback(this);
        }
        // With a current server recorded, the view shows connected if the socket is already open
        // and connecting otherwise, and preview starts either way.
        if (RemoteCameraConnectManager.getCurrentServerInfo() != null) {
            if (CarWebSocketClient.instance() != null && CarWebSocketClient.instance().isOpen()) {
                mCameraView.showContect();
            } else {
                mCameraView.showContectting();
            }
            mCameraView.startPreview();
        } else {
            // Without a current server, the Wi-Fi dialog is shown and preview is not started.
            showwifiDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Preview is stopped on every pause and started again by onResume.
        mCameraView.stopPreview();
        if (CarWebSocketClient.instance() != null) {
            CarWebSocketClient.instance().unregisterCallback(this);
        }
    }

    @Override
    public void onTakePicture(boolean success) {
        // The dismissal and the toast touch views, so the work is posted to the main thread
        // whatever thread reports the result.
        runOnUiThread(() -> {
            mCameraView.dismissProgressdialog();
            Toast.makeText(this, success ? R.string.image_capture_done : R.string.image_capture_error, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onSetDVRRecordStatus(boolean isRecording) {
        // These two pass device state straight into the view's record button and SD-card display.
        mCameraView.setRecordingButton(isRecording);
    }

    @Override
    public void onSetDVRSDcardStatus(boolean isSdcardMount) {
        mCameraView.setDVRSDcardStatus(isSdcardMount);
    }

    /**
     * Socket open and close switch the view's connection state, each posted to the main thread.
     */
    @Override public void onOpen(ServerHandshake handshakedata) { runOnUiThread(mCameraView::showContect); }
    @Override public void onClose(int code, String reason, boolean remote) { runOnUiThread(mCameraView::showDiscontect); }
    /**
     * Errors and the remaining callbacks below have empty bodies, so this screen ignores those
     * reports.
     */
    @Override public void onError(Exception ex) {}
    @Override public void onMobileStatus(String imei, String iccid, String sn, boolean inited, int level, boolean premit, boolean adjust,
                                         int appusage, long netusage, boolean registered, String registerFail) {}
    @Override public void onSatellites(boolean status, int total, long utc, String nmea) {}
    @Override public void onUpdate(int percent, String version) {}
    @Override public void onCpuInfo(double temp, double ptemp, int core, int freq, boolean full, boolean accOn) {}
    @Override public void onGsensor(int type, float x, float y, float z, boolean ret) {}
    @Override public void onBluetooth(boolean ret) {}
    @Override public void onSetSerialNo(String serialNo) {}
    @Override public void onSetAbilityStatue(String ability) {}
    @Override public void onSetVolumeStatue(int min, int max, int cur) {}
    @Override public void onSetBrightnessStatue(int min, int max, int cur) {}
    @Override public void onSetWakeUpStatue(int recordTime) {}
    @Override public void onSetVoicePromptStatue(boolean isOpen) {}
    @Override public void onDirDVRFiles(String path, JSONArray fileList) {}
    @Override public void onDeleteDVRFile(boolean success) {}
    @Override public void onSyncFile(String srcPath, String destDir, List<FileInfo> fileList) {}
    @Override public void onSetBrightnessPercent(int percent) {}
    @Override public void onSetDvrSlowTime(int time) {}
    @Override public void onSetAutoSleepTime(int time) {}
    @Override public void onSetEDogMode(int mode) {}
    @Override public void onGsensorSensity(int sensity) {}
    @Override public void onGsensorWakeup(int enable) {}
    @Override public void onGsensorLock(int enable) {}
    @Override public void onSoftApConfig(String ssid, String passwd) {}
    @Override public void onAdas(String key, boolean value) {}
    @Override public void onDvrSaveTime(int time) {}
    @Override public void onDvrMode(String mode) {}
    @Override public void onDvrMute(boolean enable) {}
    @Override public void onDvrGps(boolean enable) {}
    @Override public void onUserList(String serialNo, int cloudStatus, ArrayList<UserItem> userList) {}
    @Override public void onSdcardSize(long total, long free, long dvrTotal) {}
    @Override public void onRecordStatus(boolean recording, int cameras, int seconds) {}
    @Override public void onBtKbEnabled(int success) {}
    @Override public void onBtKbInvisible(boolean success) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from holding the finished activity and delivering events to
        // it.
        EventBus.getDefault().unregister(this);
    }
}
