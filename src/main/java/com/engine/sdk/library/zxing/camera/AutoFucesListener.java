/*
 * Callback receiving an autofocus result together with the camera that produced it.
 */
package com.engine.sdk.library.zxing.camera;

import android.hardware.Camera;

public interface AutoFucesListener {
    void onAutoFocus(boolean success, Camera camera);
}
