/*
 * Exercises device management and the message center against a backend reached through Api. Tests
 * log in through an embedded AccountTest whose start is routed back here, and they move between
 * screens by pulling started intents with next. Device-list rows are read as names, with a star on
 * the current device. Every activity started is kept in screens and taken down after each test.
 * Before each test the version check is stubbed and a host camera is installed. Results are
 * checked in the UI, in Hawk's stored keys and, through devicesOf, in the backend's own device
 * list.
 */
package com.mibevel.rearviewmirror;

import com.engine.sdk.library.xrecyclerview.XRecyclerView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.alibaba.fastjson.JSON;
import com.car.control.cloud.CloudConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mibevel.rearviewmirror.net.Api;
import com.mibevel.rearviewmirror.net.UrlHelper;
import com.mibevel.rearviewmirror.ui.main.activity.DeviceDetailActivity;
import com.mibevel.rearviewmirror.ui.main.activity.InsuranceActivity;
import com.mibevel.rearviewmirror.ui.main.activity.MainActivity;
import com.mibevel.rearviewmirror.ui.main.activity.MessageCenterActivity;
import com.mibevel.rearviewmirror.ui.main.activity.MessageDetailActivity;
import com.mibevel.rearviewmirror.ui.main.activity.MydeviceActivity;
import com.mibevel.rearviewmirror.ui.main.activity.ScanQRCodeActivity;
import com.mibevel.rearviewmirror.ui.main.activity.UnbindDeviceActivity;
import com.orhanobut.hawk.Hawk;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Devices (list, detail, switch, unbind, bind by QR code) and the message center, against the backend stand-in. */
@Config(shadows = Drive.HostCamera.class)
public class DevicesTest extends AppTest {
    /**
     * Hawk key under which the app keeps the current device's IMEI.
     */
    static final String IMEI = AccountTest.KEYS.getUSER_IMEI();
    final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Login helpers come from AccountTest, but their screens must start here, so that they join
     * screens and get destroyed too.
     */
    final AccountTest account = new AccountTest() {
        @Override
        <T extends Activity> T start(Class<T> c, Intent intent) {
            return DevicesTest.this.start(c, intent);
        }
    };

    /** Keeps the screens that this test starts, to end them after it (their bus subscriptions last until then). */
    @Override
    <T extends Activity> T start(Class<T> c, Intent intent) {
        // Permissions are granted before setup so that creating the screen does not stop at a
        // permission request.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        ActivityController<T> screen = Robolectric.buildActivity(c, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @After
    public void endScreens() {
        // Each screen goes through pause, stop and destroy in that lifecycle order. JUnit makes a
        // new instance per test, so screens never carries over between tests.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    @Before
    public void noUpdateAndACamera() throws Exception {
        AccountTest.stub("/stub/version?versionNum=1.4.0");
        Drive.HostCamera.install();
    }

    /** Starts the next screen of the given class that the app asks for. */
    <T extends Activity> T next(Class<T> c) throws Exception {
        // Skips started intents for other classes until one matches. If none is left, the
        // assertion fails and names the wanted class.
        Intent i = nextStarted();
        while (i != null && !i.getComponent().getClassName().equals(c.getName())) i = nextStarted();
        assertNotNull(c.getSimpleName(), i);
        return start(c, i);
    }

    MydeviceActivity deviceList(String phone) throws Exception {
        MainActivity main = account.login(phone);
        // The personal tab's views are only usable after the tab switch has been processed, so the
        // looper is idled before device detail is clicked.
        main.findViewById(R.id.rbtn_main_personal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tv_personal_device_detail).performClick();
        return next(MydeviceActivity.class);
    }

    /** The list's rows: name, and "*" where the current-device mark shows. */
    List<String> loaded(Activity a) throws Exception {
        // Loading counts as done when either a row's name view exists or the empty view is
        // visible.
        waitFor(() -> a.findViewById(R.id.tv_mydevic_content) != null || a.findViewById(R.id.tv_mydevice_undata).getVisibility() == View.VISIBLE);
        return rows(a);
    }

    List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.xrcy_mydevice);
        List<String> rows = new ArrayList<>();
        // Only attached children are read. Children without a name view, such as the list's
        // header, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_mydevic_content);
            if (name != null) rows.add(name.getText() + (list.getChildAt(i).findViewById(R.id.tv_mydevic_status).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return rows;
    }

    static String devicesOf(String phone) {
        ArrayMap<String, Object> p = new ArrayMap<>();
        p.put("phone", phone);
        // Blocks on the request and returns the raw data string, which tests search for an IMEI.
        return Api.getRequest(UrlHelper.INSTANCE.getDEVICE_GETDEVICELIST(), p).blockingGet().getData();
    }

    @Test
    public void anAccountWithNoDeviceShowsTheEmptyViewAndAPullLoadsOneBoundMeanwhile() throws Exception {
        MydeviceActivity list = deviceList("13900000801");
        // A phone with no devices must show no rows and the empty view.
        assertEquals(List.of(), loaded(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_mydevice_undata).getVisibility());

        // Binding straight through the API changes the backend behind the open screen. Only the
        // refresh must pick it up: the sole device becomes current and its IMEI is stored.
        ArrayMap<String, Object> bind = new ArrayMap<>();
        bind.put("phone", "13900000801");
        bind.put("imei", "860000000000022");
        bind.put("vin", "LFV3A23C8K3000022");
        assertEquals("SUCCEED", Api.postRequest(UrlHelper.INSTANCE.getBANDDEVICE(), JSON.toJSONString(bind)).blockingGet().getStatus());
        ((XRecyclerView) list.findViewById(R.id.xrcy_mydevice)).refresh();
        waitFor(() -> list.findViewById(R.id.tv_mydevic_content) != null);
        assertEquals(List.of("智能后视镜 M1*"), rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.tv_mydevice_undata).getVisibility());
        assertEquals("860000000000022", Hawk.get(IMEI));
    }

    @Test
    public void switchingToAnotherDeviceMakesItCurrentInTheListAndOnTheHomeTab() throws Exception {
        MydeviceActivity list = deviceList("13800138000");
        assertEquals(List.of("智能后视镜 M1*", "智能后视镜 M2"), loaded(list));
        ((RecyclerView) list.findViewById(R.id.xrcy_mydevice)).findViewHolderForAdapterPosition(2).itemView.performClick();
        DeviceDetailActivity detail = next(DeviceDetailActivity.class);
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_device_detail_devicenumber)).length() > 0);
        assertEquals("860000000000077", ((TextView) detail.findViewById(R.id.tv_device_detail_devicenumber)).getText().toString());
        assertEquals("别克", ((TextView) detail.findViewById(R.id.tv_device_detail_brand)).getText().toString());
        assertEquals("粤B6C210", ((TextView) detail.findViewById(R.id.tv_device_detail_carnumber)).getText().toString());
        // Only the shape of the binding time is checked: four digits, two and two.
        assertTrue(((TextView) detail.findViewById(R.id.tv_device_detail_bindingtime)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d"));

        // Switch finishes the detail screen and stores the device's IMEI and CPU id at once. The
        // star in the list moves asynchronously, so it is awaited.
        detail.findViewById(R.id.btn_device_detail_switch).performClick();
        assertTrue(detail.isFinishing());
        assertEquals("860000000000077", Hawk.get(IMEI));
        assertEquals("MBV0A1B2C3D4E077", Hawk.get(AccountTest.KEYS.getCPU_ID()));
        waitFor(() -> rows(list).equals(List.of("智能后视镜 M1", "智能后视镜 M2*")));
        assertEquals(List.of("智能后视镜 M1", "智能后视镜 M2*"), rows(list));
    }

    @Test
    public void unbindingRefusesAWrongCodeThenRemovesTheCurrentDevice() throws Exception {
        MydeviceActivity list = deviceList("13700137000");
        assertEquals(List.of("智能后视镜 M1*", "智能后视镜 M2"), loaded(list));
        ((RecyclerView) list.findViewById(R.id.xrcy_mydevice)).findViewHolderForAdapterPosition(1).itemView.performClick();
        next(DeviceDetailActivity.class).findViewById(R.id.tv_device_detail_unbind).performClick();
        UnbindDeviceActivity unbind = next(UnbindDeviceActivity.class);
        ((EditText) unbind.findViewById(R.id.cedt_unbind_device_phone)).setText("13700137000");
        ShadowToast.reset();
        // The code request is confirmed by its toast before the code is read back with Drive.sms.
        unbind.findViewById(R.id.tv_unbind_device_codetxt).performClick();
        waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        String code = Drive.sms("13700137000");
        ShadowToast.reset();

        // Types a code that is sure to be wrong first (111111 if the real code is 000000,
        // otherwise 000000), then the real code. Each attempt goes through the confirm dialog.
        for (String typed : new String[] {code.equals("000000") ? "111111" : "000000", code}) {
            ((EditText) unbind.findViewById(R.id.cedt_unbind_device_code)).setText(typed);
            unbind.findViewById(R.id.btn_unbind_device_compelete).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.btn_comfirm_unbind_unbind).performClick();
            // Either outcome ends the wait: a toast means a refusal, finishing means success.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null || unbind.isFinishing());
            if (!typed.equals(code)) {
                assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
                assertFalse(unbind.isFinishing());
                ShadowToast.reset();
            }
        }
        // The message shows the latest toast text if the screen did not finish.
        assertTrue(ShadowToast.getTextOfLatestToast(), unbind.isFinishing());
        // The backend must no longer list the unbound IMEI. The reopened list must hold only M2,
        // now current with its IMEI stored.
        assertFalse(devicesOf("13700137000").contains("860000000000055"));
        assertEquals(List.of("智能后视镜 M2*"), loaded(next(MydeviceActivity.class)));
        assertEquals("the current device's keys were cleared, so the list made the first one current", "860000000000066", Hawk.get(IMEI));
    }

    static File qr(String text) throws Exception {
        // Encodes the text at 200 by 200 and paints set modules black (0) and the rest white.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        // Each call writes a new temp file, whose path is handed to the camera.
        File f = File.createTempFile("qrcode", ".png");
        ImageIO.write(image, "png", f);
        return f;
    }

    @Test
    public void scanningADeviceCodeBindsItUnlessItIsNoDeviceCodeOrAnotherAccountsDevice() throws Exception {
        MainActivity main = account.login("13900000804");
        ShadowToast.reset();
        main.findViewById(R.id.img_home_scan).performClick();
        ScanQRCodeActivity scan = next(ScanQRCodeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        // Neither code carries a vin value. After a 2-second pause the scanner must still be open.
        for (String dropped : new String[] {"id=1&x=2&y=3", "x&imei=860000000000011&v"}) {
            Drive.camera(scan, qr(dropped).getPath());
            long decoded = System.currentTimeMillis() + 2000;
            waitFor(() -> System.currentTimeMillis() > decoded);
            assertFalse(scan.isFinishing());
        }
        // A device bound to another account must be refused with a toast while scanning continues.
        Drive.camera(scan, qr("x&imei=860000000000011&vin=LSVAB4187E2100011").getPath());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("该设备已被其他账号绑定", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());

        // A free device binds: the scanner finishes, the success toast shows, and the IMEI, the
        // default serial and the backend's list all name it.
        Drive.camera(scan, qr("x&imei=860000000000033&vin=LGBH52E09LY000033").getPath());
        waitFor(scan::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("860000000000033", Hawk.get(IMEI));
        assertEquals("MBV0A1B2C3D4E033", CloudConfig.getDefaultDeviceSerial());
        assertTrue(devicesOf("13900000804").contains("860000000000033"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_home_name).getVisibility());
    }

    @Test
    public void readingAnUnreadMessageMarksItReadAndLowersTheHomeBadge() throws Exception {
        MainActivity main = account.login("13700137000");
        TextView badge = main.findViewById(R.id.tv_home_messagecount);
        // The badge appears once the unread count loads, and its number is the baseline.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        int unread = Integer.parseInt(badge.getText().toString());
        main.findViewById(R.id.img_home_message).performClick();
        MessageCenterActivity center = next(MessageCenterActivity.class);
        RecyclerView list = center.findViewById(R.id.xrcy_message_center);
        // Position 1 is the first message after the header, and its unread mark must be visible.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        View first = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_message_center_isread).getVisibility());
        String text = ((TextView) first.findViewById(R.id.tv_message_center_content)).getText().toString();

        first.performClick();
        MessageDetailActivity detail = next(MessageDetailActivity.class);
        assertEquals(text, ((TextView) detail.findViewById(R.id.tv_message_detail_content)).getText().toString());
        // The badge updates asynchronously after the detail opens and must drop by exactly one.
        // The row must also lose its unread mark.
        waitFor(() -> !badge.getText().toString().equals(String.valueOf(unread)));
        assertEquals(String.valueOf(unread - 1), badge.getText().toString());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_message_center_isread).getVisibility());

        // The detail's buy button must lead to the insurance screen, and next fails if that screen
        // is never started.
        detail.findViewById(R.id.btn_message_detail_buy).performClick();
        next(InsuranceActivity.class);
    }
}
