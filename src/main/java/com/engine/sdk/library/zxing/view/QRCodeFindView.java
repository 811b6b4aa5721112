/*
 * ZXing result-point callback that is also handed the camera manager to work with.
 */
package com.engine.sdk.library.zxing.view;

import com.engine.sdk.library.zxing.camera.CameraManager;
import com.google.zxing.ResultPointCallback;

public interface QRCodeFindView extends ResultPointCallback {
    void setCamanerManager(CameraManager cameraManager);
}
