/*
 * A pager page around one CameraView. On inflation it registers itself with
 * RemoteCameraConnectManager so the manager can reach the preview. It starts the preview when the
 * page becomes active and a device is current, and stops it when the page leaves or the activity
 * ends. On destroy it clears the registration only if it is still the registered page, so a newer
 * page stays hooked.
 */
package com.car.control.dvr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.car.control.IPagerView;
import com.mibevel.rearviewmirror.R;

/**
 * The preview page: the dashcam's live picture. For a headless device (one without its own
 * screen) the settings tab is shown as well.
 */
public class CameraPreviewView extends IPagerView {
    private CameraView mCameraView;
    private View mHeadlessTab;

    public CameraPreviewView(Context context) {
        super(context);
        init();
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.camera_preview_view, this);
        mCameraView = (CameraView) findViewById(R.id.camera_view);
        mHeadlessTab = findViewById(R.id.headless_tab);
        // Each new instance replaces any earlier registered page.
        RemoteCameraConnectManager.setCameraPreviewView(this);
    }

    public CameraView getCameraView() {
        return mCameraView;
    }

    public void showHeadlessTab(boolean show) {
        mHeadlessTab.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_preview);
    }

    @Override
    public void onActivate() {
        // Without a current device this does nothing, and this method makes no later attempt.
        if (RemoteCameraConnectManager.getCurrentServerInfo() != null) {
            mCameraView.startPreview();
        }
    }

    @Override
    public void onDeactivate() {
        mCameraView.stopPreview();
    }

    @Override
    public void onActivityDestroy() {
        mCameraView.stopPreview();
        if (RemoteCameraConnectManager.getCameraPreviewView() == this) {
            RemoteCameraConnectManager.setCameraPreviewView(null);
        }
    }
}
