/*
 * Owns the one Camera used for scanning. openDriver picks and configures the back camera and binds
 * it to a surface, startPreview and requestPreviewFrame deliver one preview frame per request, and
 * closeDriver stops and releases it. It also stores the view size that the overlay reports and
 * derives the framing square from it. All methods are synchronized, so callers on different
 * threads see a consistent camera and sizes.
 */
package com.engine.sdk.library.zxing.camera;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera, shows its preview on a surface and hands out preview frames. The
 * framing rectangle is the centred square of the preview view where codes are looked for.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    private final Activity activity;
    /**
     * Null while closed; isOpen and every camera call check it.
     */
    private Camera camera;
    /**
     * Not cleared by closeDriver, so it keeps the last opened camera's size.
     */
    private Point previewSize;
    private int displayOrientation;
    private Rect framingRect;
    private int viewWidth;
    private int viewHeight;
    /**
     * Makes start and stop idempotent and makes frame requests a no-op while stopped.
     */
    private boolean previewing;

    public CameraManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens and configures the camera only on the first call; later calls just rebind the preview
     * display to the given holder. Failures from Camera.open or setPreviewDisplay propagate to the
     * caller.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Falls back to camera 0 when no back-facing camera is listed.
            int id = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            camera = Camera.open(id);
            if (camera == null) throw new IOException("camera not available");
            // Reloads info for the chosen id, because the loop may have ended on another camera.
            Camera.getCameraInfo(id, info);
            int degrees = 0;
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            // Sensor orientation minus screen rotation, kept in 0..359. For example, sensor 90
            // with the screen at ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
            displayOrientation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when supported; otherwise the default focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Reads back the preview size the camera uses; no size is chosen here.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewSize = new Point(size.width, size.height);
        }
        // Runs on every call, including when the camera is already open.
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Stopping first clears any pending one-shot callback before release.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the callback keeps a pending request from firing after preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to the callback (once). */
    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        // Nothing happens while closed or stopped. A second call before a frame arrives replaces
        // the first callback.
        if (camera != null && previewing) camera.setOneShotPreviewCallback(callback);
    }

    /**
     * Forwards one autofocus result to the listener. While closed or stopped nothing happens and
     * the listener is not called.
     */
    public synchronized void autoFocus(final AutoFucesListener listener) {
        if (camera != null && previewing) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    listener.onAutoFocus(success, camera);
                }
            });
        }
    }

    /** Preview frame size as the camera delivers it (usually landscape). */
    public synchronized Point getPreviewSize() {
        return previewSize;
    }

    public synchronized int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Drops the cached square so the next getFramingRect recomputes it for the new size.
     */
    public synchronized void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        framingRect = null;
    }

    /** Centred square of the preview view, 5/8 of its shorter side; null before the size is known. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null && viewWidth > 0 && viewHeight > 0) {
            // For example, a 1080x1920 view gives side 1080*5/8 = 675, left (1080-675)/2 = 202 and
            // top (1920-675)/2 = 622, so Rect(202, 622, 877, 1297).
            int side = Math.min(viewWidth, viewHeight) * 5 / 8;
            int left = (viewWidth - side) / 2;
            int top = (viewHeight - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }
}
