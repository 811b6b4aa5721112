/*
 * Checks the cloud map pages of car control against the cloud stub server, each test starting from
 * a new cloud user with a device bound and chosen as default. Tests have the stub act for the
 * device through Drive.cloud, drive the screen by clicks, then poll with until, which also runs
 * the services the app starts, and assert the awaited state again.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.common.map.TraceCacheManager;
import com.car.control.CarControlActivity;
import com.car.control.cloud.CalendarView;
import com.car.control.cloud.CloudConfig;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The cloud map pages of car control (track, driver score, pickup link, appointment, shop) against the cloud stand-in. */
public class CloudMapTest extends AppTest {
    /**
     * A serial of its own, different from CloudTest's, used for every bind and request in this
     * class.
     */
    static final String DEVICE = "MBV0A1B2C3D4E066";

    @Before
    public void host() throws Exception {
        hostServices();
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);  // as the run does
    }

    /**
     * Kept as the controller rather than just the activity, so a test can take the screen through
     * pause, stop and destroy.
     */
    org.robolectric.android.controller.ActivityController<CarControlActivity> screen;  // the one carControlWithDevice opened

    /** A new cloud user on the car control screen, with the device bound and chosen (as the home tab does). */
    CarControlActivity carControlWithDevice() throws Exception {
        CloudTest.cloudUser();
        // Grants the same permissions start would, as the controller is built here instead.
        org.robolectric.Shadows.shadowOf(app()).grantPermissions(PERMISSIONS);
        screen = org.robolectric.Robolectric.buildActivity(CarControlActivity.class, new Intent()).setup();
        CarControlActivity host = screen.get();
        until(() -> WebSocketUtil.getStatus() == 2);
        // Binds the device by serial with an empty second argument and no reply handler; the wait
        // below sees the result in the device list.
        WebSocketUtil.getInstance().requestBond(DEVICE, "", null);
        until(() -> !CloudConfig.getCloudStorage().getDeviceList().isEmpty());
        // A device record with only its serial set is enough to make it the default one.
        Type.DeviceInfo device = new Type.DeviceInfo();
        device.serial = DEVICE;
        CloudConfig.getCloudStorage().saveDefaultDevice(device);
        return host;
    }

    @Test
    public void aDayOfTracksIsDownloadedCachedDrawnAndReplayed() throws Exception {
        CarControlActivity host = carControlWithDevice();
        // Has the stub record a drive for the device on that day along three points, so two legs
        // of ten fixes each.
        Drive.cloud("drive", "sn=" + DEVICE + " day=2015-01-12 route=39.915,116.404;39.899,116.404;39.871,116.385 n=10");
        host.findViewById(R.id.track).performClick();
        CalendarView calendar = host.findViewById(R.id.calendar);
        SeekBar seek = host.findViewById(R.id.track_seekbar);
        host.findViewById(R.id.track_calendar).performClick();
        // The calendar's list of days with tracks is read by reflection; the same list object is
        // polled below, so it must be filled in place.
        java.lang.reflect.Field days = CalendarView.class.getDeclaredField("mAvailableDays");
        days.setAccessible(true);
        java.util.List<?> marked = (java.util.List<?>) days.get(calendar);  // the days the calendar marks as having tracks
        until(() -> marked.contains("2015-01-12"));  // a day is fetched only once the device's days have come
        Drive.touch(calendar, new String[] {"0.214", "0.417"}, 80);  // Monday 12 January 2015 (Sunday first)
        until(() -> seek.getMax() == 23);
        assertEquals(23, seek.getMax());  // 10 fixes a leg and the stop, and the end drawn once more
        // The trace is cached under the serial followed by the day; its expected length is 21 × 16
        // = 336.
        assertEquals(21 * 16, TraceCacheManager.instance().getTraceByKey(DEVICE + "2015-01-12").length);
        host.findViewById(R.id.play_pause).performClick();
        // Play must advance the seek bar by at least three steps within the wait.
        until(() -> seek.getProgress() >= 3);
        assertTrue(seek.getProgress() >= 3);
    }

    @Test
    public void theDriverScoreOfADeviceThatNeverDroveIsNoneThenItsPageLoads() throws Exception {
        CarControlActivity host = carControlWithDevice();
        // A one-element array, as the anonymous handler can only write to an effectively final
        // variable; any reply sets it.
        boolean[] deleted = {false};
        WebSocketUtil.getInstance().deleteGpsData(DEVICE, "", new WebSocketUtil.ReplyHandler() {
            @Override
            public void cloudReply(int progress, org.json.JSONObject jso, byte[] data) {
                deleted[0] = true;
            }
        });
        until(() -> deleted[0]);
        host.findViewById(R.id.drive_score).performClick();
        // With the device's GPS data deleted, the score page shows its no-score view.
        until(() -> host.findViewById(R.id.no_driver_score).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, host.findViewById(R.id.no_driver_score).getVisibility());

        Drive.cloud("drive", "sn=" + DEVICE + " day=2015-01-13 route=39.915,116.404;39.871,116.385 n=10");
        // Going back and clicking again reopens the page, so the score is requested anew once the
        // drive is recorded.
        host.onBackPressed();
        host.findViewById(R.id.drive_score).performClick();
        WebView page = host.findViewById(R.id.driver_score_webview);
        until(() -> page.getUrl() != null);
        // The page is addressed by the device serial, passed as terminalId.
        assertEquals("http://api.kaikaibao.com.cn/1.2/partner/score?terminalId=" + DEVICE, page.getUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void thePickupLinkCarriesTheCloudsTokenBySmsAndToOtherApps() throws Exception {
        CarControlActivity host = carControlWithDevice();
        host.findViewById(R.id.pickup).performClick();
        host.findViewById(R.id.short_msg_send).performClick();
        Intent sms = nextStarted();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // (?s) lets the dot span newlines, since the body may hold text before the link; the token
        // must be sixteen lowercase hex digits.
        assertTrue(sms.getStringExtra("sms_body").matches("(?s).*http://web.vendor.example/pickup.html\\?token=[0-9a-f]{16}"));
        host.findViewById(R.id.other_send).performClick();
        Intent chooser = nextStarted();
        // The chooser wraps the share intent, whose text is the link alone.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("http://web.vendor.example/pickup.html\\?token=[0-9a-f]{16}"));
        host.findViewById(R.id.cancel_send).performClick();
        assertFalse(host.findViewById(R.id.cancel_send).isShown());
    }

    @Test
    public void anAppointmentIsRefusedWithoutAPointThenSentToTheSearchedPlace() throws Exception {
        // Location is turned off before the screen opens, so the first send has no point and is
        // refused.
        Drive.location("off", null);
        CarControlActivity host = carControlWithDevice();
        host.findViewById(R.id.navi_appointment).performClick();
        // Cleared so that the toast read next is the one this click shows.
        ShadowToast.reset();
        host.findViewById(R.id.appointment_send).performClick();
        assertEquals(host.getString(R.string.no_location_tip), ShadowToast.getTextOfLatestToast());

        ((TextView) host.findViewById(R.id.mapsearch_edittext_address)).setText("北京西");
        android.widget.ListView places = host.findViewById(R.id.mapsearch_listview_list);
        until(() -> places.getVisibility() == View.VISIBLE);
        places.performItemClick(null, 0, 0);
        // Waits until the address line no longer shows the query_message text, so the place lookup
        // has answered.
        until(() -> !CloudTest.text(host, R.id.point_address).equals(host.getString(R.string.query_message)));
        assertEquals("北京西站", CloudTest.text(host, R.id.point_name));
        assertEquals("北京市丰台区莲花池东路118号", CloudTest.text(host, R.id.point_address));
        host.findViewById(R.id.appointment_send).performClick();
        until(() -> host.getString(R.string.tip_appointment_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(host.getString(R.string.tip_appointment_ok), ShadowToast.getTextOfLatestToast());
        // The stub's state must hold an appointment message whose content starts with the chosen
        // place's latitude.
        assertTrue(Drive.cloud("state", "").contains("\"msgtp\": \"appointment\", \"cont\": \"{\\\"lat\\\":39.901012"));
    }

    @Test
    public void thePhonesFirstFixPlacesTheAppointmentPointAndClosingTheScreenStopsLocation() throws Exception {
        Drive.location("23.1062", "113.3245");  // by the Canton Tower
        CarControlActivity host = carControlWithDevice();
        host.findViewById(R.id.navi_appointment).performClick();
        // The name is filled in from the first fix alone, with no search.
        until(() -> "广州塔".equals(CloudTest.text(host, R.id.point_name)));
        assertEquals("广东省广州市海珠区阅江西路222号", CloudTest.text(host, R.id.point_address));
        // Destroying the screen must remove every location listener the page registered, which the
        // shadow LocationManager lets the test check.
        screen.pause().stop().destroy();
        assertTrue(org.robolectric.Shadows.shadowOf(app().getSystemService(android.location.LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theDataCardShopLoadsAndItsPageGetsTheDevicesCloudInfo() throws Exception {
        CarControlActivity host = carControlWithDevice();
        ((com.car.control.cloud.CarCloudView) Drive.byClass(host.getWindow().getDecorView(), "CarCloudView")).showDataCardManagerPage();
        WebView page = host.findViewById(R.id.webview);
        assertEquals("http://www.baidu.com", page.getUrl());
        // The page's JavaScript bridge named CarAssist is called by reflection, as the test does
        // not refer to its class; it returns JSON.
        Object bridge = org.robolectric.Shadows.shadowOf(page).getJavascriptInterface("CarAssist");
        String info = (String) bridge.getClass().getMethod("getCloudInfo").invoke(bridge);
        assertEquals(DEVICE, new org.json.JSONObject(info).getString("device_serial"));
    }

    /**
     * Gives this file a local shadowOf for loopers, since it does not import Shadows.shadowOf
     * statically.
     */
    static org.robolectric.shadows.ShadowLooper shadowOf(android.os.Looper l) {
        return org.robolectric.Shadows.shadowOf(l);
    }
}
