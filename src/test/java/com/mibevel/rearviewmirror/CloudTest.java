package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.cloud.CloudConfig;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Car control and the cloud link, against the cloud stand-in (stubs/cloud). */
public class CloudTest extends AppTest {
    static final String DEVICE = "MBV0A1B2C3D4E022";

    @Before
    public void host() throws Exception {
        hostServices();
    }

    /** A new cloud user, as the app's phone login leaves it (LoginActivity.kt); the stand-in keeps its users for the run. */
    static String cloudUser() {
        String uid = "VO" + System.nanoTime();
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.reset();
        user.unionid = uid;
        user.nickname = "13800000000";
        user.imageurl = "http://downloads.example/head_img.png";
        user.save();
        return uid;
    }

    /** Runs the looper and the services the app starts until the condition holds (or 10 s pass). */
    void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            runServices();
            return condition.getAsBoolean();
        });
    }

    CarControlActivity carControl() throws Exception {
        CarControlActivity host = start(CarControlActivity.class, new Intent());
        until(() -> WebSocketUtil.getStatus() == 2);
        return host;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void carControlShowsTheCloudUserOnlineAndItsOnlineDevices() throws Exception {
        cloudUser();
        CarControlActivity host = carControl();
        assertEquals("13800000000", text(host, R.id.user_name));
        assertEquals(host.getString(R.string.login_online), text(host, R.id.login_status));
        assertEquals(host.getString(R.string.setting_cloud_number_online, 0), text(host, R.id.device_count));

        WebSocketUtil.getInstance().requestBond(DEVICE, "", null);
        until(() -> text(host, R.id.device_count).equals(host.getString(R.string.setting_cloud_number_online, 1)));
        assertEquals(host.getString(R.string.setting_cloud_number_online, 1), text(host, R.id.device_count));
    }

    @Test
    public void devicesGoingOfflineAreCountedAndASecondLoginElsewhereEndsTheSession() throws Exception {
        String uid = cloudUser();
        CarControlActivity host = carControl();
        WebSocketUtil.getInstance().requestBond(DEVICE, "", null);
        until(() -> text(host, R.id.device_count).equals(host.getString(R.string.setting_cloud_number_online, 1)));
        Drive.cloud("online", "sn=" + DEVICE + " online=2");
        until(() -> text(host, R.id.device_count).equals(host.getString(R.string.setting_cloud_number_online, 0)));
        assertEquals(host.getString(R.string.setting_cloud_number_online, 0), text(host, R.id.device_count));
        Drive.cloud("online", "sn=" + DEVICE + " online=1");

        Drive.cloud("login", "uid=" + uid);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.msg_cloud_duplicate_login), shadowOf(asked).getMessage().toString());
        asked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(CloudConfig.curUser().isAccountLogined());
        assertEquals(com.car.control.cloud.LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
