/*
 * Tests login, the main screen, the update check and logout by driving the app's screens under
 * Robolectric. Every test first primes the version reply, and most log in through requestCode and
 * login, which share the login screen's flow. Some tests check the Hawk login keys the app writes.
 * Others move through a Drive host's activity stack with screens and until. The last test reaches
 * the app's OkHttp client through reflection to check that a request cancelled as it connects does
 * not break the next one.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.util.ArrayMap;
import android.widget.CheckBox;
import android.widget.EditText;
import com.car.control.cloud.CloudConfig;
import com.mibevel.rearviewmirror.constant.PrefConstant;
import com.mibevel.rearviewmirror.net.Api;
import com.mibevel.rearviewmirror.net.UrlHelper;
import com.mibevel.rearviewmirror.ui.main.activity.ImproveInfoActivity;
import com.mibevel.rearviewmirror.ui.main.activity.LoginActivity;
import com.mibevel.rearviewmirror.ui.main.activity.MainActivity;
import com.mibevel.rearviewmirror.ui.main.activity.SettingActivity;
import com.mibevel.rearviewmirror.ui.main.fragment.PersonalFragment;
import com.mibevel.rearviewmirror.ui.main.widget.dialog.MandatoryUpdateDialog;
import com.mibevel.rearviewmirror.wxapi.WXEntryActivity;
import com.orhanobut.hawk.Hawk;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Phone and WeChat login, the main screen, the update check, forced logout and logout, against the backend stand-in. */
public class AccountTest extends AppTest {
    /**
     * Preference key names used to read what the app stored in Hawk.
     */
    static final PrefConstant KEYS = PrefConstant.INSTANCE;

    /**
     * Runs before each test and primes the version reply with 1.4.0 and no force flag. The update
     * test primes it again with 1.5.0, and then an update dialog appears.
     */
    @Before
    public void noUpdateUnlessATestAsks() throws Exception {
        stub("/stub/version?versionNum=1.4.0");
    }

    /**
     * Requests the path on the gateway host and reads the whole body, so the request has completed
     * before the test goes on; the body itself is thrown away. A failed request fails the test
     * with its IOException.
     */
    static void stub(String path) throws Exception {
        try (InputStream in = new URL("https://gw-gateway.vendor.example" + path).openStream()) {
            in.readAllBytes();
        }
    }

    /**
     * Checks only the newest dialog, so an older dialog still showing beneath it does not count.
     */
    boolean dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** The newest update dialog showing other than the one given (a progress dialog may show above it), or null. */
    static MandatoryUpdateDialog updateDialog(Dialog other) {
        // Walks from the newest shown dialog to the oldest. Suppose a forced dialog d1 from an
        // earlier login is still up and a second login shows d2: updateDialog(d1) skips d1 and
        // returns d2.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof MandatoryUpdateDialog && shown.get(i).isShowing() && shown.get(i) != other) return (MandatoryUpdateDialog) shown.get(i);
        }
        return null;
    }

    /** Asks for a code on the login screen; returns once the reply is in. */
    LoginActivity requestCode(String phone) throws Exception {
        // Each call opens a fresh login screen, so the state the screen loads for a known phone
        // shows up again.
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.cedt_login_phone)).setText(phone);
        // Without the reset, a toast left by an earlier step would end the wait below at once.
        ShadowToast.reset();
        login.findViewById(R.id.tv_login_codetxt).performClick();
        // A toast alone is not enough: the reply is also counted as in only once no dialog is
        // showing on top.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !dialogShowing());
        return login;
    }

    /** Logs in as a user does and opens the main screen. */
    MainActivity login(String phone) throws Exception {
        // Uses the code the phone really received, so the login must succeed and start the main
        // screen.
        LoginActivity login = requestCode(phone);
        ((EditText) login.findViewById(R.id.cedt_login_code)).setText(Drive.sms(phone));
        ((CheckBox) login.findViewById(R.id.cbx_login_agreement)).setChecked(true);
        login.findViewById(R.id.btn_login_login).performClick();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Starts the main screen with the started intent, so any extras from login reach it.
        return start(MainActivity.class, main);
    }

    /** The logged-in account's nickname, set as the nickname screen sends it: a screen that loads the profile shows it. */
    static void nickname(String phone, String name) {
        com.mibevel.rearviewmirror.net.Api.postRequest("app-api/pc/updatePcMessage", "{\"phone\":\"" + phone + "\",\"nickName\":\"" + name + "\"}").blockingGet();
    }

    @Test
    public void phoneLoginRefusesAWrongCodeThenStoresTheAccount() throws Exception {
        // A phone with no account yet, so the agreement box starts unticked.
        LoginActivity login = requestCode("13900000001");
        assertEquals("验证码发送成功", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) login.findViewById(R.id.cbx_login_agreement)).isChecked());
        ((CheckBox) login.findViewById(R.id.cbx_login_agreement)).setChecked(true);
        String code = Drive.sms("13900000001");
        ((EditText) login.findViewById(R.id.cedt_login_code)).setText(code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btn_login_login).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A refused code must not start any screen.
        assertNull(shadowOf(app()).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.cedt_login_code)).setText(code);
        login.findViewById(R.id.btn_login_login).performClick();
        // Once the right code is sent, the login flag, the phone and a non-empty token are stored.
        // The cloud user's nickname defaults to the phone.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(Hawk.get(KEYS.getIS_LOGIN(), false));
        assertEquals("13900000001", Hawk.get(KEYS.getUSER_PHONE()));
        assertFalse(((String) Hawk.get(KEYS.getUSER_TOKEN(), "")).isEmpty());
        assertEquals("13900000001", CloudConfig.curUser().nickname);

        // The account is known now, so the agreement box comes ticked.
        login = requestCode("13900000001");
        assertTrue(((CheckBox) login.findViewById(R.id.cbx_login_agreement)).isChecked());
    }

    @Test
    public void weChatLoginBindsAPhoneOnceThenGoesStraightIn() throws Exception {
        // The WeChat login first goes through the WeChat entry screen.
        start(LoginActivity.class, new Intent());
        Drive.wechat("wx-test-user");
        Intent wx = nextStarted();
        start(WXEntryActivity.class, wx);
        Intent improve = nextStarted();
        while (improve != null && !improve.getComponent().getClassName().endsWith("ImproveInfoActivity")) improve = nextStarted();
        assertNotNull(improve.getStringExtra("thirdAccountId"));

        ImproveInfoActivity bind = start(ImproveInfoActivity.class, improve);
        ((EditText) bind.findViewById(R.id.cedt_improve_info_phone)).setText("13900000006");
        bind.findViewById(R.id.tv_improve_info_codetxt).performClick();
        waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) bind.findViewById(R.id.cedt_improve_info_code)).setText(Drive.sms("13900000006"));
        bind.findViewById(R.id.btn_improve_info_next).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("13900000006", Hawk.get(KEYS.getUSER_PHONE()));

        // Clears only the local login flag, so the bound account stays on the backend.
        Hawk.delete(KEYS.getIS_LOGIN());
        start(LoginActivity.class, new Intent());
        Drive.wechat("wx-test-user");
        start(WXEntryActivity.class, nextStarted());
        Intent next = nextStarted();
        while (next != null && !next.getComponent().getClassName().equals(MainActivity.class.getName())) next = nextStarted();
        assertNotNull(next);
        assertTrue(Hawk.get(KEYS.getIS_LOGIN(), false));
    }

    /** The screens that the host (as a phone: launch modes, CLEAR_TASK) keeps on the stack, bottom first. */
    static java.util.List<Class<?>> screens(Drive host, String... lines) throws Exception {
        // Each line splits into at most three parts: action, view and the rest, so typed text may
        // hold spaces. After each action the host settles for 100 before the next one.
        for (String line : lines) {
            host.act(line.split(" ", 3));
            host.settle(100);
        }
        java.util.List<Class<?>> screens = new java.util.ArrayList<>();
        // Reads the host's stack bottom first after the actions; with no lines it only reads the
        // stack.
        host.stack.forEach(c -> screens.add(c.get().getClass()));
        return screens;
    }

    @Test
    public void aNewWeChatUserEndsOnTheMainScreenAloneAndLogoutOnTheLoginScreenAlone() throws Exception {
        // Runs the whole journey through the Drive host's stack rather than starting single
        // activities, so launch modes and cleared tasks are checked.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        Drive host = new Drive();
        host.launch();
        screens(host, "tap tv_custom_confirm_ok", "tap img_login_wx", "wechat wx-stack-user");
        until(host, () -> host.top() instanceof ImproveInfoActivity);
        screens(host, "type cedt_improve_info_phone 13900000007", "tap tv_improve_info_codetxt");
        until(host, () -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        screens(host, "type cedt_improve_info_code sms:13900000007", "tap btn_improve_info_next");
        // Waits until binding leaves just the main screen on the stack, with nothing beneath it.
        until(host, () -> host.stack.size() == 1 && host.top() instanceof MainActivity);
        assertEquals(java.util.List.of(MainActivity.class), screens(host));
        // Logs out through the personal tab, the settings screen, the logout button and its
        // confirm button.
        screens(host, "tap rbtn_main_personal", "tap tv_personal_setting", "tap btn_setting_outlogin", "tap tv_outlogin_exit");
        until(host, () -> host.stack.size() == 1 && host.top() instanceof LoginActivity);
        assertEquals(java.util.List.of(LoginActivity.class), screens(host));
    }

    @Test
    public void mainScreenSwitchesTabsAndExitsOnASecondBack() throws Exception {
        MainActivity main = login("13900000002");
        main.findViewById(R.id.rbtn_main_personal).performClick();
        // Drains the main looper so the fragment transaction for the tab has run before the
        // container is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof PersonalFragment);
        // The first back press must not finish. A second press a second later still does, so the
        // allowed gap is longer than one second.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateIsOfferedOrForcedAndTheDownloadIsInstalled() throws Exception {
        // With isForce=1 the dialog offered must be the mandatory kind.
        stub("/stub/version?versionNum=1.5.0&isForce=1");
        login("13900000003");
        waitFor(() -> updateDialog(null) != null);
        MandatoryUpdateDialog dialog = updateDialog(null);
        assertTrue(dialog.isMandatoryUpdate());

        // Package installs are allowed so the downloaded APK can be handed to the installer.
        stub("/stub/version?versionNum=1.5.0&isForce=0");
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        login("13900000003");
        // The forced dialog from the first login may still be showing, so it is excluded when
        // looking for the new one.
        waitFor(() -> updateDialog(dialog) != null);
        MandatoryUpdateDialog optional = updateDialog(dialog);
        assertFalse(optional.isMandatoryUpdate());
        // Tapping update downloads the APK into public Downloads and then starts a view intent
        // with the APK MIME type.
        optional.findViewById(R.id.btn_mandatory_update).performClick();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mibevel.apk");
        assertTrue(apk.length() > 0);
    }

    @Test
    public void anExpiredSessionLogsOut() throws Exception {
        MainActivity main = login("13900000004");
        ArrayMap<String, Object> phone = new ArrayMap<>();
        phone.put("phone", "13900000004");
        // Ends the session on the backend directly, so the app still believes it is logged in.
        Api.getRequest(UrlHelper.INSTANCE.getSETTING_LOGINOUT(), phone).blockingGet();
        // The next step that reaches the backend, here the personal tab, must send the app to
        // login and finish the main screen.
        main.findViewById(R.id.rbtn_main_personal).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Reads with a default of true, so the test fails unless the flag was really stored as
        // false.
        assertFalse(Hawk.get(KEYS.getIS_LOGIN(), true));
    }

    @Test
    public void settingsLogoutClearsTheLogin() throws Exception {
        login("13900000005");
        SettingActivity setting = start(SettingActivity.class, new Intent());
        setting.findViewById(R.id.btn_setting_outlogin).performClick();
        // The logout button opens a confirm dialog; only its exit button actually logs out.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm.findViewById(R.id.tv_outlogin_exit));
        confirm.findViewById(R.id.tv_outlogin_exit).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(setting.isFinishing());
        assertFalse(Hawk.get(KEYS.getIS_LOGIN(), true));
    }

    @Test
    public void aRequestAfterOneCancelledAsItConnectedIsAnswered() throws Exception {
        String url = UrlHelper.INSTANCE.getLOGIN_SELECTLOGINFIRST();
        Map<String, String> phone = java.util.Collections.singletonMap("phone", "13900000001");
        // A first request through the app's own client, which shows the endpoint answers before
        // anything is cancelled.
        Api.getRequest(url, phone).blockingGet();
        Field service = Api.class.getDeclaredField("service");
        service.setAccessible(true);
        // Api.service is a Retrofit proxy whose invocation handler is an inner class of Retrofit.
        // Its this$0 field leads to the Retrofit instance and from there to the OkHttpClient.
        Object handler = java.lang.reflect.Proxy.getInvocationHandler(service.get(null));
        Field retrofit = handler.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        OkHttpClient client = (OkHttpClient) ((retrofit2.Retrofit) retrofit.get(handler)).callFactory();
        // Empties the pool so the cancelling call has to open, and then drop, a fresh connection.
        client.connectionPool().evictAll();
        OkHttpClient cancelling = client.newBuilder().eventListener(new EventListener() {  // the same pool: a screen closes as its request connects
            @Override
            public void connectionAcquired(Call call, Connection connection) {
                call.cancel();
            }
        }).build();
        try {
            // The call is cancelled the moment it gets its connection, so execute must throw;
            // reaching fail() means it did not.
            cancelling.newCall(new Request.Builder().url(UrlHelper.INSTANCE.getbaseUrl() + url).build()).execute();
            fail();
        } catch (IOException cancelled) {
            assertEquals("Canceled", cancelled.getMessage());
        }
        // The app's next request on the same pool must still succeed within 30 seconds.
        assertEquals("SUCCEED", Api.getRequest(url, phone).timeout(30, TimeUnit.SECONDS).blockingGet().getStatus());
    }
}
