/*
 * Hosts a CameraView switched to fullscreen mode, with the window kept awake and without the
 * status bar while it shows. The preview follows the activity's visibility: it starts on resume
 * only when a device is current, and it stops on pause.
 */
package com.car.control.dvr;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.mibevel.rearviewmirror.R;

/**
 * The dashcam preview over the whole screen; the fullscreen button or back closes it.
 */
public class CameraFullscreenActivity extends Activity {
    private CameraView mCameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_fullscreen);
        mCameraView = (CameraView) findViewById(R.id.camera_view);
        mCameraView.setFullscreenMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no current device the view stays as it is and no preview is started.
        if (RemoteCameraConnectManager.getCurrentServerInfo() != null) {
            mCameraView.showContect();
            mCameraView.startPreview();
        }
    }

    @Override
    protected void onPause() {
        mCameraView.stopPreview();
        super.onPause();
    }
}
