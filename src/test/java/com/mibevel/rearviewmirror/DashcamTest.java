package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.media.tool.GLMediaPlayer;
import com.mibevel.rearviewmirror.ui.camerapreview.activity.CameraPreviewActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The dashcam on the phone's Wi-Fi (the stand-in stubs/dashcam): video review, capture, phone files. */
public class DashcamTest extends AppTest {
    static {
        try {
            dashcam();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the dashcam stand-in (stubs/dashcam) for the test run, unless one already answers on its port. */
    static synchronized void dashcam() throws Exception {
        for (int i = 0; i < 150; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", 8129)) {
                return;
            } catch (java.io.IOException e) {
                if (i == 0) {
                    Process p = new ProcessBuilder("python3", "stubs/dashcam/server.py").redirectErrorStream(true)
                            .redirectOutput(new java.io.File("target/dashcam.log")).start();
                    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                }
                Thread.sleep(100);
            }
        }
    }

    /** The phone joins the dashcam's Wi-Fi and the app finds the device there. */
    void joinDashcamWifi() throws Exception {
        Drive.wifi("CarDVR-0001");
        waitFor(() -> RemoteCameraConnectManager.getCurrentServerInfo() != null);
        assertNotNull(RemoteCameraConnectManager.getCurrentServerInfo());
    }

    @Test
    public void videoReviewAsksForTheWifiThenPlaysLiveCamerasAndRecordings() throws Exception {
        start(CameraPreviewActivity.class, new Intent()).finish();
        Dialog wifi = ShadowDialog.getLatestDialog();
        assertTrue(wifi != null && wifi.isShowing());
        wifi.dismiss();

        joinDashcamWifi();
        CameraPreviewActivity a = start(CameraPreviewActivity.class, new Intent());
        GLMediaPlayer player = a.findViewById(R.id.preview_surface);
        TextView camera = a.findViewById(R.id.switch_camera);
        waitFor(() -> player.getVideoShowNumber() > 0 && camera.getVisibility() == View.VISIBLE);
        assertEquals("Front", camera.getText().toString());
        camera.performClick();
        waitFor(() -> camera.getText().toString().equals("Rear") && player.getVideoShowNumber() > 0);
        assertEquals("Rear", camera.getText().toString());
        assertTrue(player.getVideoShowNumber() > 0);

        Drive.swipe(a.findViewById(R.id.preview_container), -150);
        assertTrue(((SeekBar) a.findViewById(R.id.camera_seekbar)).getProgress() < 100);
        a.findViewById(R.id.camera_speed).performClick();
        assertEquals("X1", ((TextView) a.findViewById(R.id.speed_tip)).getText().toString());
        waitFor(() -> player.getVideoShowNumber() > 2);
        assertTrue(player.getVideoShowNumber() > 2);
    }
}
