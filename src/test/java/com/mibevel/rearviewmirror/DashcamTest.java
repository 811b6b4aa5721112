/*
 * Drives the app through Robolectric against a local dashcam server. A static block makes sure a
 * Python server answers on port 8129 before any test runs. joinDashcamWifi then puts the phone on
 * the dashcam's network and waits until the app has found a server. Tests open the video review,
 * capture, phone files, self-test and ADAS overlay and check what the app shows. The voice and
 * upgrade tests go through DashcamCaller, whose shared heard list collects the voice callbacks.
 * captureDir and livePreview are shared setup: one empties the capture folder, the other brings up
 * a playing preview.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.car.control.dvr.CameraFullscreenActivity;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.media.tool.GLMediaPlayer;
import com.mibevel.rearviewmirror.ui.camerapreview.activity.CameraPreviewActivity;
import com.car.control.Config;
import com.mibevel.rearviewmirror.ui.phonefiles.activity.PhoneFileActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashcam on the phone's Wi-Fi (the stand-in stubs/dashcam): video review, capture, phone files. */
public class DashcamTest extends AppTest {
    static {
        // Runs once, when the class loads, so every test finds the server up. A static initializer
        // may not throw checked exceptions, so a failure is rethrown unchecked, which fails class
        // initialization.
        try {
            dashcam();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Version 150 of the app (140 is installed), signed with a stand-in maker's key. */
    static final String UPGRADE = "src/test/resources/CarAssist.apk";

    /** Starts the dashcam stand-in (stubs/dashcam) for the test run, unless one already answers on its port. */
    static synchronized void dashcam() throws Exception {
        // Probes up to 150 times, 100 ms apart, so for about 15 seconds. A successful connect
        // means a server already listens and returns at once; try-with-resources closes the probe
        // socket.
        for (int i = 0; i < 150; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", 8129)) {
                return;
            } catch (java.io.IOException e) {
                // Only the first failed probe launches the server, so later retries wait for that
                // same process instead of starting more.
                if (i == 0) {
                    // Server output and errors are merged into one log file under target rather
                    // than the test console.
                    ProcessBuilder b = new ProcessBuilder("python3", "stubs/dashcam/server.py").redirectErrorStream(true)
                            .redirectOutput(new java.io.File("target/dashcam.log"));
                    b.environment().put("DASHCAM_APK", UPGRADE);  // the device holds a newer version of the app
                    b.environment().put("DASHCAM_APP_VERSION", "150");
                    Process p = b.start();
                    // The hook kills the launched server when the JVM exits. A server that was
                    // already listening was never started here, so it is left running.
                    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                }
                Thread.sleep(100);
            }
        }
    }

    /** The phone joins the dashcam's Wi-Fi and the app finds the device there. */
    void joinDashcamWifi() throws Exception {
        Drive.wifi("CarDVR-0001");
        // Discovery happens asynchronously, so the current server is awaited before it is
        // asserted.
        waitFor(() -> RemoteCameraConnectManager.getCurrentServerInfo() != null);
        assertNotNull(RemoteCameraConnectManager.getCurrentServerInfo());
    }

    @Test
    public void videoReviewAsksForTheWifiThenPlaysLiveCamerasAndRecordings() throws Exception {
        // Opened before joining the Wi-Fi, the review must raise a dialog. Only the latest dialog
        // is checked, and it is dismissed before connecting.
        start(CameraPreviewActivity.class, new Intent()).finish();
        Dialog wifi = ShadowDialog.getLatestDialog();
        assertTrue(wifi != null && wifi.isShowing());
        wifi.dismiss();

        joinDashcamWifi();
        Drive.wifi("CarDVR-0001");  // the same Wi-Fi again: the dashcam stays one row
        // There is no event to wait on, so a fixed 2-second pause lets the app probe the repeated
        // network. One server in the list then proves the repeat added no duplicate.
        long probed = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > probed);
        assertEquals(1, RemoteCameraConnectManager.instance().getServerList().size());
        CameraPreviewActivity a = start(CameraPreviewActivity.class, new Intent());
        GLMediaPlayer player = a.findViewById(R.id.preview_surface);
        TextView camera = a.findViewById(R.id.switch_camera);
        TextView tip = a.findViewById(R.id.status_camera);
        // The preview counts as live only when a frame has shown, the camera switch is visible and
        // the status tip is gone, all awaited together.
        waitFor(() -> player.getVideoShowNumber() > 0 && camera.getVisibility() == View.VISIBLE && tip.getVisibility() == View.GONE);
        assertEquals(View.GONE, tip.getVisibility());  // no "No device connected" over the live picture
        assertEquals("Front", camera.getText().toString());
        // Switching must flip the label to Rear, and the player must keep showing frames
        // afterwards.
        camera.performClick();
        waitFor(() -> camera.getText().toString().equals("Rear") && player.getVideoShowNumber() > 0);
        assertEquals("Rear", camera.getText().toString());
        assertTrue(player.getVideoShowNumber() > 0);

        // A swipe of -150 on the container must leave the seek bar below 100. One tap on the speed
        // control must then show X1, and more than two frames must follow.
        Drive.swipe(a.findViewById(R.id.preview_container), -150);
        assertTrue(((SeekBar) a.findViewById(R.id.camera_seekbar)).getProgress() < 100);
        a.findViewById(R.id.camera_speed).performClick();
        assertEquals("X1", ((TextView) a.findViewById(R.id.speed_tip)).getText().toString());
        waitFor(() -> player.getVideoShowNumber() > 2);
        assertTrue(player.getVideoShowNumber() > 2);

        // Robolectric does not launch started activities itself, so the fullscreen intent is taken
        // with nextStarted and started by hand. Fullscreen must not show the status tip either.
        a.findViewById(R.id.fullscreen).performClick();
        CameraFullscreenActivity full = start(CameraFullscreenActivity.class, nextStarted());
        assertEquals(View.GONE, full.findViewById(R.id.status_camera).getVisibility());
    }

    /** The capture folder, empty (its path is fixed at the first test: that storage is this test's too). */
    static File captureDir() {
        // Pointing external storage at the parent of CARDVR_PATH keeps the app's storage in the
        // same tree as the capture path.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File(Config.CARDVR_PATH).getParentFile().toPath());
        File dir = new File(Config.CARDVR_CAPTURE_PATH);
        dir.mkdirs();
        // Old files are deleted so that tests can assert exact counts, such as exactly one clip.
        for (File f : dir.listFiles()) f.delete();
        return dir;
    }

    /** Connects and opens the video review with the live picture playing. */
    CameraPreviewActivity livePreview() throws Exception {
        joinDashcamWifi();
        CameraPreviewActivity a = start(CameraPreviewActivity.class, new Intent());
        GLMediaPlayer player = a.findViewById(R.id.preview_surface);
        // More than two frames shows the stream is running, not just a first frame.
        waitFor(() -> player.getVideoShowNumber() > 2);
        return a;
    }

    @Test
    public void captureWritesAClipFromThePreRollAndThePhotoDialogClosesOnTheDevicesAnswer() throws Exception {
        File dir = captureDir();
        CameraPreviewActivity a = livePreview();
        // The first tap starts a clip. The wait for the first file to pass 5000 bytes ensures
        // video was written before the second tap stops it.
        a.findViewById(R.id.capture_short_video).performClick();
        waitFor(() -> dir.list().length > 0 && new File(dir, dir.list()[0]).length() > 5000);
        a.findViewById(R.id.capture_short_video).performClick();
        waitFor(() -> "Clip saved".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one clip must exist, named C followed by 14 digits and .mp4.
        String[] clips = dir.list();
        assertEquals(1, clips.length);
        assertTrue(clips[0].matches("C\\d{14}\\.mp4"));

        // The photo request shows a progress dialog. It must close by itself on the device's
        // answer, and the received toast must follow.
        a.findViewById(R.id.take_picture).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertEquals("Photo received", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneFilesListOpenDeleteAfterConfirmingAndShareTheSelection() throws Exception {
        File dir = captureDir();
        File photo = new File(dir, "P20261201080000.jpg"), clip = new File(dir, "C20261201080100.mp4");
        // Two jpg frames are copied in under a P name and a C name, giving the list one
        // photo-named and one clip-named entry.
        Files.copy(new File("stubs/dashcam/frames/F0.jpg").toPath(), photo.toPath());
        Files.copy(new File("stubs/dashcam/frames/B0.jpg").toPath(), clip.toPath());
        PhoneFileActivity a = start(PhoneFileActivity.class, new Intent());
        ListView list = a.findViewById(R.id.phone_files_list);
        list.performItemClick(null, 0, 0);
        assertEquals(2, list.getAdapter().getCount());
        // Clicking position 1 must launch the photo viewer, which is checked by the class name of
        // the next started activity.
        list.performItemClick(null, 1, 1);
        assertEquals("com.car.control.browser.PhotoActivity", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Holding row 0 selects it, and the delete further down shows that row is the clip. Idling
        // the looper runs the posted share work before the chooser intent is read.
        Drive.hold(list, 0);
        a.findViewById(R.id.phone_file_share).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app()).getNextStartedActivity().getAction());
        // Delete only asks at first, so the clip must survive until the positive button confirms.
        // After that only the clip is gone and the list holds one row.
        a.findViewById(R.id.phone_file_delete).performClick();
        assertTrue(clip.exists());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!clip.exists() && photo.exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void adasInfoFromThePreviewStreamIsDrawnOverThePreview() throws Exception {
        CameraPreviewActivity a = livePreview();
        View overlay = a.findViewById(R.id.adas_draw);
        // mDrawInfo is private, so it is read by reflection. The wait treats an access failure as
        // not drawn yet.
        java.lang.reflect.Field drawn = overlay.getClass().getDeclaredField("mDrawInfo");
        drawn.setAccessible(true);
        waitFor(() -> { try { return drawn.get(overlay) != null; } catch (IllegalAccessException e) { return false; } });
        com.car.control.adas.DrawInfo info = (com.car.control.adas.DrawInfo) drawn.get(overlay);
        // Expects one forward car at distance 12 or more, and the first left-lane point at x 320.
        assertEquals(1, info.getFcwResults().getCarNum());
        assertTrue(info.getFcwResults().getCar()[0].getDis() >= 12);
        assertEquals(320, info.getLdwResults().getLeft().getPoints()[0].x);
    }

    @Test
    public void selfTestShowsTheDevicesAnswersAndRefusesAWrongSimLockPassword() throws Exception {
        joinDashcamWifi();
        com.car.control.remotetest.RemoteTestActivity a = start(com.car.control.remotetest.RemoteTestActivity.class, new Intent());
        TextView cpu = a.findViewById(R.id.cpu_info), record = a.findViewById(R.id.record_time), mobile = a.findViewById(R.id.signal_strength);
        // All three fields fill asynchronously from the device's replies, so all three are awaited
        // before their text is checked.
        waitFor(() -> cpu.getText().length() > 0 && record.getText().length() > 0 && mobile.getText().length() > 0);
        assertTrue(cpu.getText().toString().contains("core=4"));
        assertTrue(record.getText().toString().startsWith("Recording (front+rear)"));
        // The mobile line must match exactly: the IMEI, then the signal in dBm, each with a
        // leading space.
        assertEquals(" 865000000000001,  -75 dBm", mobile.getText().toString());

        a.findViewById(R.id.sim_lock).performClick();
        android.app.AlertDialog password = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) Drive.byClass(password.getWindow().getDecorView(), "EditText")).setText("lcok");
        password.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(!android.preference.PreferenceManager.getDefaultSharedPreferences(a).getBoolean("AllowSimLock", false));
    }

    /** The remote voice client (nothing in the tree starts it: README's caller) on the dashcam's port 8130. */
    @Test
    public void remoteVoiceShowsTheDevicesTipsAndResultsForTheOrdersAndStopsOnTheLast() throws Exception {
        joinDashcamWifi();
        // heard is static and shared, so it is cleared first. The voice part never uses its
        // activity, so null is passed.
        DashcamCaller.heard.clear();
        DashcamCaller.act(null, "voice", "");
        // Waiting for specific callback strings orders the steps: the first tip must arrive before
        // the order is sent, and the results before the pick.
        waitFor(() -> DashcamCaller.heard.contains("tips 请说出目的地"));
        DashcamCaller.act(null, "say", "上海");
        waitFor(() -> DashcamCaller.heard.stream().anyMatch(h -> h.startsWith("result")));
        assertTrue(DashcamCaller.heard.contains("result | 外滩, 黄浦区 31.245105,121.498052 | 上海虹桥站, 闵行区 31.200417,121.327404"));
        // Index 1 picks the second listed result, whose title appears in the final navigation tip.
        // stop must be the last callback heard.
        DashcamCaller.act(null, "pick", "1");
        waitFor(() -> DashcamCaller.heard.contains("stop"));
        assertEquals("stop", DashcamCaller.heard.get(DashcamCaller.heard.size() - 1));
        assertTrue(DashcamCaller.heard.contains("tips 正在导航到上海虹桥站"));
    }

    /** The dashcam-hosted upgrade (README's caller): a newer version on the device is downloaded, and offered once it is signed as the app is. */
    @Test
    @org.robolectric.annotation.Config(shadows = HostPackages.class)
    public void aNewerAppOnTheDashcamIsDownloadedAndOfferedOnlyWhenSignedAsTheInstalledApp() throws Exception {
        joinDashcamWifi();
        // A plain Activity supplies the context that the upgrade manager is created with.
        android.app.Activity a = start(android.app.Activity.class, new Intent());
        File apk = new File(Config.CARDVR_PATH, "CarAssist.apk");
        DashcamCaller.act(a, "upgrade", "");
        // mUpgradeTask is read by reflection. The download is finished once the APK exists and
        // that field is back to null.
        java.lang.reflect.Field task = com.car.control.util.UpgradeManager.class.getDeclaredField("mUpgradeTask");
        task.setAccessible(true);
        waitFor(() -> { try { return apk.exists() && task.get(com.car.control.util.UpgradeManager.instance()) == null; } catch (IllegalAccessException e) { return false; } });
        // The whole file arrives, matching the bundled APK's length. No dialog may be showing,
        // because the signatures still differ.
        assertEquals(new File(UPGRADE).length(), apk.length());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // Once the host reports the app signed like the APK, a second check must offer the
        // install.
        HostPackages.signAppLike(UPGRADE);
        DashcamCaller.act(a, "upgrade", "");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog offer = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.install_message), shadowOf(offer).getMessage().toString());
        // Confirming must start an install intent with the package-archive type and the downloaded
        // file's URI.
        offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(android.net.Uri.fromFile(apk), install.getData());
    }
}
