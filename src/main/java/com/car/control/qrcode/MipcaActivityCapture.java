/*
 * Scans a QR code with the camera and hands the decoded text back to the caller, closing after the
 * first result. onCreate binds QRCodeSupport to the preview surface and finder view. onResume
 * starts scanning only once camera permission is held, and asks for it otherwise. onPause stops
 * the scan, and a refused permission closes the activity without setting a result.
 */
package com.car.control.qrcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;

import com.car.control.BaseActivity;
import com.engine.sdk.library.zxing.QRCodeSupport;
import com.engine.sdk.library.zxing.view.FinderViewStyle2;
import com.mibevel.rearviewmirror.R;

/**
 * QR scanner: returns RESULT_OK with the decoded text in the extra "result".
 */
public class MipcaActivityCapture extends BaseActivity implements QRCodeSupport.OnScanResultListener {

    /**
     * Created in onCreate; onResume and onPause drive it afterwards, so it must exist before
     * either runs.
     */
    private QRCodeSupport mQRCodeSupport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mQRCodeSupport = new QRCodeSupport((SurfaceView) findViewById(R.id.capture_preview),
                (FinderViewStyle2) findViewById(R.id.capture_finder), this);
        mQRCodeSupport.setScanResultListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below Android 6 the permission is granted at install, so scanning starts at once;
        // request code 1 is not checked when the answer arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            mQRCodeSupport.onResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When granted, the onResume that follows the permission dialog starts the scan.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // An empty result array counts as a refusal, the same as a denial.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the onResume call above.
        mQRCodeSupport.onPause();
    }

    @Override
    public void onScanResult(String notNullResult, byte[] resultBytes) {
        Intent data = new Intent();
        data.putExtra("result", notNullResult);
        // resultBytes is ignored; setResult comes before finish so the caller receives RESULT_OK
        // with the text.
        setResult(RESULT_OK, data);
        finish();
    }
}
