package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.common.map.TraceCacheManager;
import com.car.control.CarControlActivity;
import com.car.control.cloud.CalendarView;
import com.car.control.cloud.CloudConfig;
import org.junit.Before;
import org.junit.Test;

/** The cloud map pages of car control (track, driver score, pickup link, appointment, shop) against the cloud stand-in. */
public class CloudMapTest extends AppTest {
    static final String DEVICE = "MBV0A1B2C3D4E066";

    @Before
    public void host() throws Exception {
        hostServices();
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);  // as the run does
    }

    void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            runServices();
            return condition.getAsBoolean();
        });
    }

    /** A new cloud user on the car control screen, with the device bound and chosen (as the home tab does). */
    CarControlActivity carControlWithDevice() throws Exception {
        CloudTest.cloudUser();
        CarControlActivity host = start(CarControlActivity.class, new Intent());
        until(() -> WebSocketUtil.getStatus() == 2);
        WebSocketUtil.getInstance().requestBond(DEVICE, "", null);
        until(() -> !CloudConfig.getCloudStorage().getDeviceList().isEmpty());
        Type.DeviceInfo device = new Type.DeviceInfo();
        device.serial = DEVICE;
        CloudConfig.getCloudStorage().saveDefaultDevice(device);
        return host;
    }

    @Test
    public void aDayOfTracksIsDownloadedCachedDrawnAndReplayed() throws Exception {
        CarControlActivity host = carControlWithDevice();
        Drive.cloud("drive", "sn=" + DEVICE + " day=2015-01-12 route=39.915,116.404;39.899,116.404;39.871,116.385 n=10");
        host.findViewById(R.id.track).performClick();
        CalendarView calendar = host.findViewById(R.id.calendar);
        SeekBar seek = host.findViewById(R.id.track_seekbar);
        host.findViewById(R.id.track_calendar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Drive.touch(calendar, new String[] {"0.214", "0.417"}, 80);  // Monday 12 January 2015 (Sunday first)
        until(() -> seek.getMax() == 23);
        assertEquals(23, seek.getMax());  // 10 fixes a leg and the stop, and the end drawn once more
        assertEquals(21 * 16, TraceCacheManager.instance().getTraceByKey(DEVICE + "2015-01-12").length);
        host.findViewById(R.id.play_pause).performClick();
        until(() -> seek.getProgress() >= 3);
        assertTrue(seek.getProgress() >= 3);
    }

    static org.robolectric.shadows.ShadowLooper shadowOf(android.os.Looper l) {
        return org.robolectric.Shadows.shadowOf(l);
    }
}
