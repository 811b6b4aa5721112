/*
 * Runs a QR scanner on a SurfaceView. The camera starts only when the owner is resumed and the
 * surface exists, so whichever of onResume or surfaceCreated comes second starts it. Each preview
 * frame is requested through a one-shot callback and handed to a worker HandlerThread for
 * decoding. The outcome is posted back to the main thread, which reports a new text to the
 * listener and only then asks for the next frame, so frames are decoded one after another rather
 * than continuously. The camera manager, the decode handler and the resumed flag are shared
 * between the lifecycle calls and this decode loop.
 */
package com.engine.sdk.library.zxing;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.engine.sdk.library.zxing.camera.CameraManager;
import com.engine.sdk.library.zxing.view.FinderViewStyle2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code scanning on a SurfaceView: shows the camera preview while resumed, decodes preview
 * frames on a worker thread and reports each newly read code to the listener on the main thread.
 */
@SuppressWarnings("deprecation")
public class QRCodeSupport implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "QRCodeSupport";

    /**
     * Called on the main thread with the decoded text and the code's raw bytes, or with the text's
     * UTF-8 bytes when the reader supplies no raw bytes.
     */
    public interface OnScanResultListener {
        void onScanResult(String notNullResult, byte[] resultBytes);
    }

    private final SurfaceView surfaceView;
    private final FinderViewStyle2 finderView;
    private final CameraManager cameraManager;
    /**
     * Carries decode outcomes back to the UI thread, where the listener, lastResult and the next
     * frame request are handled.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used from decode() on the decode thread; its hints are set once in the constructor.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private OnScanResultListener listener;
    /**
     * Created in onResume and quit in onPause. decodeHandler is null whenever the thread is, and
     * onPreviewFrame then drops frames.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * hasSurface and resumed together decide when the camera may start; both are written from the
     * lifecycle and surface callbacks.
     */
    private boolean hasSurface;
    private boolean resumed;
    /**
     * Text of the last reported code, so a frame with the same text is not reported again. It is
     * not cleared on pause, so scanning the same code again after resuming stays silent.
     */
    private String lastResult;

    public QRCodeSupport(SurfaceView surfaceView, FinderViewStyle2 finderView, Activity activity) {
        this.surfaceView = surfaceView;
        this.finderView = finderView;
        cameraManager = new CameraManager(activity);
        // Gives the overlay the camera manager so it can size the framing square and map decoder
        // points.
        finderView.setCamanerManager(cameraManager);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // The finder view is passed as the point hint so candidate points found while decoding can
        // be drawn on the overlay.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, finderView);
        reader.setHints(hints);
        // Surface callbacks drive camera start together with onResume.
        surfaceView.getHolder().addCallback(this);
    }

    public void setScanResultListener(OnScanResultListener listener) {
        this.listener = listener;
    }

    public void onResume() {
        resumed = true;
        // Reuses the running thread if onResume comes twice without onPause.
        if (decodeThread == null) {
            decodeThread = new HandlerThread("qrcode-decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        // If the surface is not ready yet, surfaceCreated starts the camera instead.
        if (hasSurface) startCamera(surfaceView.getHolder());
    }

    public void onPause() {
        resumed = false;
        // Closing the camera first stops preview and clears the one-shot callback, so no new
        // frames arrive once the handler is dropped.
        cameraManager.closeDriver();
        if (decodeThread != null) {
            // quit discards decode tasks still queued. A task already running still posts its
            // outcome, and the resumed check on the main thread drops it.
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
    }

    /**
     * Opens the camera, starts preview and asks for the first frame. Any failure closes the camera
     * again, leaving the scanner idle until the next onResume or surfaceCreated.
     */
    private void startCamera(SurfaceHolder holder) {
        try {
            cameraManager.openDriver(holder);
            cameraManager.startPreview();
            cameraManager.requestPreviewFrame(this);
        } catch (Exception e) {
            Log.e(TAG, "camera could not be opened", e);
            cameraManager.closeDriver();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Starts only when resumed and when the camera is not already open.
        if (resumed && !cameraManager.isOpen()) startCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not closed here; onPause does that.
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Handler handler = decodeHandler;
        final Point size = cameraManager.getPreviewSize();
        // Frames that arrive after onPause (null handler) or without a known preview size are
        // dropped. No new frame is requested then, so the loop stops until startCamera runs again.
        if (handler == null || size == null || data == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Decoding leaves the callback thread; the frame array is passed on as it is.
                decode(data, size.x, size.y);
            }
        });
    }

    /** Looks for a QR code in the whole frame (the reader finds it at any rotation). */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Reads the luminance plane at the start of the array over the whole frame, in the
            // camera's unrotated layout, for example 1920x1080 for a landscape preview.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException | ArrayIndexOutOfBoundsException ignored) {
        } finally {
            // Clears reader state after every frame, whether or not it decoded.
            reader.reset();
        }
        final Result found = result;
        // An outcome is posted even when nothing was found, because that main-thread task is what
        // requests the next frame.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // After onPause the outcome is dropped and no frame is requested.
                if (!resumed) return;
                // A code is reported once; scanning goes on for a different one.
                if (found != null && !found.getText().equals(lastResult)) {
                    lastResult = found.getText();
                    byte[] raw = found.getRawBytes();
                    if (listener != null) {
                        listener.onScanResult(found.getText(), raw != null ? raw : found.getText().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Asks for the next frame only after this one is handled; requestPreviewFrame does
                // nothing once preview has stopped.
                cameraManager.requestPreviewFrame(QRCodeSupport.this);
            }
        });
    }
}
