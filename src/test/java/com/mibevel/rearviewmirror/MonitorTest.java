/*
 * Checks the car's monitor features end to end. Each test binds a new cloud user to a device
 * serial of its own through boundUser. It then makes the device side send alarms, online states or
 * GPS fixes with Drive.cloud, and polls with cloud.until until the app reacts. The field device,
 * set by boundUser, is read by stored(), newestNotified() and every Drive.cloud call, so boundUser
 * must run before any of them. stored() gives the alarms the app kept, so screens and
 * notifications can be checked against what was saved.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.TextureMapView;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.CloudConfig;
import com.car.control.monitor.AlarmDetailActivity;
import com.media.tool.GLMediaPlayer;
import com.mibevel.rearviewmirror.ui.collisionwarn.activity.CollisionwarnActivity;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Monitor and alarms, against the cloud stand-in's device side (stubs/cloud/monitor.py); the users are new cloud users. */
public class MonitorTest extends AppTest {
    /**
     * Null until boundUser sets it.
     */
    String device;  // each test its own device: the users of earlier tests stay bound to theirs
    final CloudTest cloud = new CloudTest();

    @Before
    public void host() throws Exception {
        cloud.host();
    }

    /** A new cloud user who bound the device sn and chose it as the default device on the car control's device page. */
    CarControlActivity boundUser(String sn) throws Exception {
        device = sn;
        CloudTest.cloudUser();
        CarControlActivity host = cloud.carControl();
        // The bond is requested before the device page opens, and the wait below lets the new
        // device arrive in its list.
        WebSocketUtil.getInstance().requestBond(device, "", null);
        host.findViewById(R.id.device).performClick();
        ListView list = host.findViewById(R.id.device_list);
        // Exactly one row is expected because the user is new and has bound only this device;
        // clicking earlier would find no row.
        cloud.until(() -> list.getAdapter().getCount() == 1);
        // Clicking row 0 makes the bound device the default one, which later reads of
        // CloudConfig.getDefaultDevice() rely on.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return host;
    }

    /**
     * Reads the alarm messages the app stored for the current device, so it is only meaningful
     * after boundUser has set device.
     */
    List<Type.MsgInfo> stored() {
        return CloudConfig.getCloudStorage().getMsgList(device, -1, 100, "alarm");
    }

    /** The notification bar shows the newest alarm kept: the callbacks of the pushes before it have run. */
    boolean newestNotified() {
        // Takes the last notification posted and compares the key_msg_id in its content intent
        // with the largest dbRowId in storage; with nothing stored, getAsLong() throws, so callers
        // check the stored count first.
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return !shown.isEmpty() && shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent().getLongExtra("key_msg_id", -1)
                == stored().stream().mapToLong(m -> m.dbRowId).max().getAsLong();
    }

    /**
     * The cast needs the list's adapter to hold Type.MsgInfo items, as the collision warning list
     * does.
     */
    static String content(ListView list, int i) {
        return ((Type.MsgInfo) list.getAdapter().getItem(i)).content;
    }

    @Test
    public void collisionWarningPagesTheAlarmsPutsAPushedOneOnTopWithItsNotificationAndDeletesTheSelected() throws Exception {
        boundUser("MBV0A1B2C3D4E066");
        // Pushes 51 type 11 alarms with the text Parked, one more than the list's first page of
        // 50.
        Drive.cloud("alarm", "sn=" + device + " type=11 text=Parked n=51");
        // The size test comes first so that && skips newestNotified() while storage is still short
        // or empty.
        cloud.until(() -> stored().size() == 51 && newestNotified());  // the pushes' own callbacks, posted after each was stored, have run
        CollisionwarnActivity warn = start(CollisionwarnActivity.class, new Intent());
        ListView list = warn.findViewById(R.id.monitor_itemlist);
        // The list opens with one page of 50; selecting row 49, the last one loaded, makes it load
        // the rest, so the count becomes 51.
        assertEquals(50, list.getAdapter().getCount());
        list.setSelection(49);
        cloud.until(() -> list.getAdapter().getCount() == 51);
        assertEquals(51, list.getAdapter().getCount());

        Drive.cloud("alarm", "sn=" + device + " type=0");  // an engine start: not kept
        // The wait below looks for Hit in row 0, because the newest kept alarm goes on top.
        Drive.cloud("alarm", "sn=" + device + " type=11 text=Hit");
        cloud.until(() -> content(list, 0).contains("Hit"));
        // The 51 earlier rows plus Hit give 52; the type 0 push added none.
        assertEquals(52, list.getAdapter().getCount());
        List<Notification> shown = shadowOf((NotificationManager) warn.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The latest notification must carry the new alarm's text as its title.
        assertEquals("Hit", shown.get(shown.size() - 1).extras.getString(Notification.EXTRA_TITLE));
        // The row is built anew from the adapter, and a freshly pushed alarm shows its red point.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.message_redpoint).getVisibility());

        // Holding row 0 selects the Hit alarm, and delete removes it from both the list and
        // storage: 52 becomes 51 in each.
        Drive.hold(list, 0);
        warn.findViewById(R.id.collision_delete).performClick();
        assertEquals(51, list.getAdapter().getCount());
        assertEquals(51, stored().size());
        assertTrue(!content(list, 0).contains("Hit"));
    }

    @Test
    public void anAlarmRowOpensItsDetailWithThePlaceAndTheDownloadedPhotosRetriedUntilUploaded() throws Exception {
        boundUser("MBV0A1B2C3D4E055");
        // With cams=FB, the detail below must show the front and rear captures and hide the inside
        // one.
        Drive.cloud("alarm", "sn=" + device + " type=4 cams=FB late=1.5");  // the first downloads find nothing yet
        cloud.until(() -> stored().size() == 1);
        CollisionwarnActivity warn = start(CollisionwarnActivity.class, new Intent());
        ListView list = warn.findViewById(R.id.monitor_itemlist);
        // Clicking row 0 starts AlarmDetailActivity through an intent that nextStarted() returns
        // and start() then launches.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlarmDetailActivity detail = start(AlarmDetailActivity.class, nextStarted());
        // The rear capture turns visible only once its photo is there, so this wait spans the
        // download retries.
        cloud.until(() -> detail.findViewById(R.id.rear_capture).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.front_capture).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.inside_capture_wrapper).getVisibility());
        assertEquals("外滩", CloudTest.text(detail, R.id.alarm_address));
        detail.findViewById(R.id.front_capture).performClick();
        Intent photo = nextStarted();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The photo screen gets a folder and a file name as two extras; joined, they must name a
        // non-empty front photo whose name starts with F.
        File shown = new File(photo.getStringExtra("key_photo_path"), photo.getStringExtra("key_photo_current"));
        assertTrue(shown.getName().startsWith("F") && shown.length() > 0);
    }

    @Test
    public void remotePhotoShowsTheDeviceStepsThenDoneAndItsAlarmAndAnOfflineDeviceGetsTheDialog() throws Exception {
        boundUser("MBV0A1B2C3D4E044");
        CollisionwarnActivity warn = start(CollisionwarnActivity.class, new Intent());
        ListView list = warn.findViewById(R.id.monitor_itemlist);
        // The photo button opens a progress dialog at once, which the loop below watches.
        warn.findViewById(R.id.monitor_image).performClick();
        ProgressDialog steps = (ProgressDialog) ShadowDialog.getLatestDialog();
        Set<String> seen = new HashSet<>();
        // Each poll adds the dialog's current message to seen, gathering the steps it showed; the
        // loop ends when the dialog closes.
        cloud.until(() -> {
            seen.add(shadowOf(steps).getMessage().toString());
            return !steps.isShowing();
        });
        // At least one step was a percentage ending in "%...".
        assertTrue(seen.stream().anyMatch(step -> step.endsWith("%...")));
        assertEquals(warn.getString(R.string.image_capture_done), ShadowToast.getTextOfLatestToast());
        // The photo taken also arrives as an alarm whose content is JSON with alarmType 4.
        cloud.until(() -> list.getAdapter().getCount() == 1);
        assertEquals(4, new JSONObject(content(list, 0)).getInt("alarmType"));

        Drive.cloud("online", "sn=" + device + " online=0");
        // Waits until the app's record of the default device shows it offline, so the video button
        // below sees that state.
        cloud.until(() -> CloudConfig.getDefaultDevice().online == 0);
        warn.findViewById(R.id.monitor_video).performClick();
        // A new latest dialog means the offline device brought up its own, not the photo's
        // progress dialog.
        cloud.until(() -> ShadowDialog.getLatestDialog() != steps);
        assertEquals(warn.getString(R.string.device_offline), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Drive.cloud("online", "sn=" + device + " online=1");
    }

    @Test
    public void theCarControlMonitorPageTitlesTheDeviceStateAndItsMapFollowsTheDevice() throws Exception {
        CarControlActivity host = boundUser("MBV0A1B2C3D4E077");
        host.findViewById(R.id.monitor).performClick();
        // With online=2 the title becomes the monitor title followed by the standby text.
        Drive.cloud("online", "sn=" + device + " online=2");
        String asleep = host.getString(R.string.monitor_fragment) + host.getString(R.string.setting_cloud_standby);
        // The title is the action bar's custom view, a TextView.
        cloud.until(() -> asleep.equals(((TextView) host.getActionBar().getCustomView()).getText().toString()));
        assertEquals(asleep, ((TextView) host.getActionBar().getCustomView()).getText().toString());
        Drive.cloud("online", "sn=" + device + " online=1");

        host.findViewById(R.id.monitor_track).performClick();
        // The map view is found under the track container by its class name.
        BaiduMap map = ((TextureMapView) Drive.byClass(host.findViewById(R.id.monitor_track_container), "TextureMapView")).getMap();
        Drive.cloud("gps", "sn=" + device + " lat=39.9 lng=116.4");
        // Both coordinates must come within 0.05 degrees of the pushed fix, so the map must have
        // centred on the device.
        cloud.until(() -> Math.abs(map.getMapStatus().target.latitude - 39.9) < 0.05);
        assertEquals(116.4, map.getMapStatus().target.longitude, 0.05);
    }

    @Test
    public void liveViewPlaysTheDeviceFrames() throws Exception {
        boundUser("MBV0A1B2C3D4E011");
        CollisionwarnActivity warn = start(CollisionwarnActivity.class, new Intent());
        warn.findViewById(R.id.monitor_live_preview).performClick();
        VideoActivity live = start(VideoActivity.class, nextStarted());
        GLMediaPlayer player = live.findViewById(R.id.video_live);
        // More than two frames shown means the live stream keeps playing, not only a first frame.
        cloud.until(() -> player.getVideoShowNumber() > 2);
        assertTrue(player.getVideoShowNumber() > 2);
    }
}
