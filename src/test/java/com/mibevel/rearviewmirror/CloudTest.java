/*
 * Checks car control's cloud features against the cloud stub server: online state and device
 * counts, duplicate logins, system messages, username accounts, the wx login, binding by scan,
 * chat and the settings pages. Most tests begin with cloudUser, which saves a fresh user before
 * carControl opens the screen and waits until it shows online; later steps click through the app
 * and confirm what the stub recorded with Drive.cloud("state", "").
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.cloud.AboutActivity;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.SuggestActivity;
import com.car.control.cloud.SystemMessageActivity;
import com.car.control.cloud.SystemMessageDetailActivity;
import com.car.control.cloud.UserRegisterActivity;
import com.car.control.qrcode.MipcaActivityCapture;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Car control and the cloud link, against the cloud stand-in (stubs/cloud). */
public class CloudTest extends AppTest {
    /**
     * The serial this class binds; CloudMapTest uses another.
     */
    static final String DEVICE = "MBV0A1B2C3D4E022";

    @Before
    public void host() throws Exception {
        // The app's services are registered for binding again before each test, as each test gets
        // a new application.
        hostServices();
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);  // as the run does
    }

    /** A new cloud user, as the app's phone login leaves it (LoginActivity.kt); the stand-in keeps its users for the run. */
    static String cloudUser() {
        // nanoTime makes each call a user the stub has not seen, since it keeps users across
        // tests; tests pass the returned uid to Drive.cloud to address this user.
        String uid = "VO" + System.nanoTime();
        CloudConfig.LoginUser user = CloudConfig.curUser();
        // Reset first so that no field of a previous test's user is kept.
        user.reset();
        user.unionid = uid;
        user.nickname = "13800000000";
        user.imageurl = "http://downloads.example/head_img.png";
        // Saved before any screen starts; callers run this before start or carControl.
        user.save();
        return uid;
    }

    CarControlActivity carControl() throws Exception {
        CarControlActivity host = start(CarControlActivity.class, new Intent());
        // Both the socket status and the shown login text must be ready, since the tests read the
        // screen next.
        until(() -> WebSocketUtil.getStatus() == 2 && text(host, R.id.login_status).equals(host.getString(R.string.login_online)));
        return host;
    }

    static String text(android.app.Activity a, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void carControlShowsTheCloudUserOnlineAndItsOnlineDevices() throws Exception {
        cloudUser();
        CarControlActivity host = carControl();
        assertEquals("13800000000", text(host, R.id.user_name));
        assertEquals(host.getString(R.string.login_online), text(host, R.id.login_status));
        // No device is bound yet, so the count is formatted with 0.
        assertEquals(host.getString(R.string.setting_cloud_number_online, 0), text(host, R.id.device_count));

        // Binds the device with no reply handler; the wait below reads the result from the count
        // line.
        WebSocketUtil.getInstance().requestBond(DEVICE, "", null);
        until(() -> text(host, R.id.device_count).equals(host.getString(R.string.setting_cloud_number_online, 1)));
        assertEquals(host.getString(R.string.setting_cloud_number_online, 1), text(host, R.id.device_count));
    }

    /** The dialog the cloud page shows (another test's screens may show theirs beside it). */
    static AlertDialog duplicateLoginDialog() {
        // Searches all shown dialogs, not only the newest, and returns the first AlertDialog still
        // showing, or null.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void devicesGoingOfflineAreCountedAndASecondLoginElsewhereEndsTheSession() throws Exception {
        String uid = cloudUser();
        CarControlActivity host = carControl();
        WebSocketUtil.getInstance().requestBond(DEVICE, "", null);
        until(() -> text(host, R.id.device_count).equals(host.getString(R.string.setting_cloud_number_online, 1)));
        // The stub reports the device's online state as 2, and the shown count drops to 0.
        Drive.cloud("online", "sn=" + DEVICE + " online=2");
        until(() -> text(host, R.id.device_count).equals(host.getString(R.string.setting_cloud_number_online, 0)));
        assertEquals(host.getString(R.string.setting_cloud_number_online, 0), text(host, R.id.device_count));
        Drive.cloud("online", "sn=" + DEVICE + " online=1");

        // Logging the same uid in again at the stub plays a login on another phone, which the app
        // answers with the dialog.
        Drive.cloud("login", "uid=" + uid);
        until(() -> duplicateLoginDialog() != null);
        AlertDialog asked = duplicateLoginDialog();
        assertEquals(host.getString(R.string.msg_cloud_duplicate_login), shadowOf(asked).getMessage().toString());
        // The neutral button ends the session: the user is logged out and LoginActivity opens.
        asked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(() -> !CloudConfig.curUser().isAccountLogined());
        assertFalse(CloudConfig.curUser().isAccountLogined());
        assertEquals(com.car.control.cloud.LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void systemMessagesShowARedDotAListADetailAndClear() throws Exception {
        String uid = cloudUser();
        CarControlActivity host = carControl();
        Drive.cloud("system", "uid=" + uid + " text=Maintenance");
        // The wait ends when the notification view's parent is a FrameLayout, which then holds the
        // view and one more child, the dot.
        until(() -> host.findViewById(R.id.car_cloud_notification).getParent() instanceof android.widget.FrameLayout);
        android.view.ViewGroup dot = (android.view.ViewGroup) host.findViewById(R.id.car_cloud_notification).getParent();
        assertEquals(2, dot.getChildCount());

        // The list screen is started directly rather than by a click; it reads the message the
        // stub sent.
        SystemMessageActivity list = start(SystemMessageActivity.class, new Intent());
        android.widget.ListView rows = list.findViewById(R.id.system_message_listview);
        assertEquals(1, rows.getCount());
        rows.performItemClick(null, 0, 0);
        // The row click starts the detail screen; its intent is started here so that the text can
        // be read.
        SystemMessageDetailActivity detail = start(SystemMessageDetailActivity.class, nextStarted());
        assertEquals("Maintenance", text(detail, R.id.system_message_detail_msg));

        shadowOf(list).clickMenuItem(R.id.system_message_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing is confirmed in a dialog; the list then empties and the no-message view shows.
        until(() -> rows.getCount() == 0);
        assertEquals(0, rows.getCount());
        assertEquals(android.view.View.VISIBLE, list.findViewById(R.id.system_no_message).getVisibility());
    }

    UserRegisterActivity account(boolean loginOnly, String name, String password, String again) throws Exception {
        // Opens the register screen, with login_only choosing the login-only form, fills all three
        // fields and submits with Enter on the last field the form uses: the password when logging
        // in, the repeated password when registering.
        UserRegisterActivity screen = start(UserRegisterActivity.class, new Intent().putExtra("login_only", loginOnly));
        ((EditText) screen.findViewById(R.id.username_edit_text)).setText(name);
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) screen.findViewById(R.id.password2_edit_text)).setText(again);
        // Toasts are cleared so the wait ends on this submission's toast, not an earlier one.
        ShadowToast.reset();
        EditText last = screen.findViewById(loginOnly ? R.id.password_edit_text : R.id.password2_edit_text);
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));  // Enter submits, as the button does
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Ends when the screen finishes, on success, or when any toast shows, on refusal; the
        // caller tells the two apart.
        until(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null);
        return screen;
    }

    @Test
    public void aUsernameAccountIsRegisteredOnceAndLogsInWithItsPasswordOnly() throws Exception {
        // A new name each run, since the stub keeps accounts for the run.
        String name = "driver" + System.nanoTime();
        com.car.control.cloud.LoginActivity login = start(com.car.control.cloud.LoginActivity.class, new Intent());
        login.findViewById(R.id.register_button).performClick();
        assertEquals(UserRegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        account(false, name, "secret1", "secret2");
        assertEquals(login.getString(R.string.passwords_differ), ShadowToast.getTextOfLatestToast());
        assertTrue(account(false, name, "secret1", "secret1").isFinishing());
        // A registered account's unionid is its name with the UN: prefix.
        assertEquals("UN:" + name, CloudConfig.curUser().unionid);
        java.util.List<String> opened = new java.util.ArrayList<>();
        until(() -> {
            // getShortClassName keeps the full name here, since these classes lie outside the
            // app's package; names are collected until the bind screen has opened.
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) opened.add(i.getComponent().getShortClassName());
            return opened.contains("com.car.control.cloud.BondActivity");
        });
        assertTrue(opened.contains("com.car.control.CarControlActivity"));
        assertNotEquals(login.getString(R.string.username_used), ShadowToast.getTextOfLatestToast());  // registered once

        // The same name again is refused as used, then a wrong password fails and the right one
        // logs in.
        account(false, name, "secret1", "secret1");
        assertEquals(login.getString(R.string.username_used), ShadowToast.getTextOfLatestToast());
        account(true, name, "secret2", "");
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(account(true, name, "secret1", "").isFinishing());
    }

    @Test
    public void aWeChatUserLogsInToTheCloudAfterALogoutFromTheCloudPage() throws Exception {
        cloudUser();
        CarControlActivity host = carControl();
        // Logging out from the cloud page starts LoginActivity, which the next lines start from
        // its intent.
        host.findViewById(R.id.logout_button).performClick();
        assertFalse(CloudConfig.curUser().isAccountLogined());
        com.car.control.cloud.LoginActivity login = start(com.car.control.cloud.LoginActivity.class, nextStarted());
        login.findViewById(R.id.login_wx_button).performClick();
        // Drive.wechat is called with a test identity before WXEntryActivity starts from the
        // intent the app sent.
        Drive.wechat("wx-cloud-user");
        start(com.mibevel.rearviewmirror.wxapi.WXEntryActivity.class, nextStarted());
        until(login::isFinishing);
        assertTrue(CloudConfig.curUser().isAccountLogined());
        assertTrue(CloudConfig.curUser().nickname.startsWith("微信用户"));
    }

    /** The scan screen answers with what the camera read (MipcaActivityCapture's result). */
    static void scanned(CarControlActivity host, String text) {
        host.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
        // Plays the capture screen's answer: RESULT_OK with the read text in the result extra,
        // delivered to car control's onActivityResult.
        shadowOf(host).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("result", text));
    }

    @Test
    public void devicesAreBoundByScanChosenRenamedAndUnbound() throws Exception {
        cloudUser();
        CarControlActivity host = carControl();
        host.findViewById(R.id.device).performClick();
        ListView list = host.findViewById(R.id.device_list);
        // An unknown serial is refused with the no-device toast and adds nothing to the list.
        scanned(host, "http://web.example/bind?sn=NOSUCHDEVICE&online=1");
        until(() -> host.getString(R.string.setting_bond_device_nodevice).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(host.getString(R.string.setting_bond_device_nodevice), ShadowToast.getTextOfLatestToast());
        scanned(host, "http://web.example/bind?sn=" + DEVICE + "&online=1");
        until(() -> list.getAdapter().getCount() == 1);

        // The row comes from getView with no view to reuse, so it is a fresh view, not the one on
        // screen; the clicks below go to its own buttons.
        View row = list.getAdapter().getView(0, null, list);
        // Clicking a row makes that device the default.
        list.performItemClick(row, 0, 0);
        assertEquals(DEVICE, CloudConfig.getCloudStorage().getDefaultDevice().serial);
        row.findViewById(R.id.rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Drive.byClass(rename.getWindow().getDecorView(), "EditText")).setText("Family car");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new name shows in a freshly made row once the dialog has closed.
        until(() -> !rename.isShowing());
        assertEquals("Family car", text(list.getAdapter().getView(0, null, list), R.id.device_name));

        // The same row's delete button still works after the rename.
        row.findViewById(R.id.device_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // When the last device goes, the list is empty and the no-device tip shows.
        until(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, host.findViewById(R.id.no_bond_device_tip).getVisibility());
    }

    @Test
    public void chatSendsToTheDefaultDeviceShowsItsTextsAndLoadsOlderOnesAtTheTop() throws Exception {
        String uid = cloudUser();
        CarControlActivity host = carControl();
        host.findViewById(R.id.device).performClick();
        // A bare serial, not a bind link, is also accepted from the scan.
        scanned(host, DEVICE);
        ListView list = host.findViewById(R.id.device_list);
        until(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.onBackPressed();
        for (int i = 0; i < 11; i++) {  // texts the device sent earlier, a minute apart
            com.car.cloud.Type.MsgInfo earlier = new com.car.cloud.Type.MsgInfo();
            earlier.from = DEVICE;
            earlier.to = uid;
            earlier.msgType = "text";
            earlier.content = "Earlier " + i;
            // sendTime is in seconds: i = 0 is 3600 s ago and i = 10 is 3000 s ago, so Earlier 10
            // is the newest of the eleven.
            earlier.sendTime = System.currentTimeMillis() / 1000 - 3600 + i * 60;
            // Inserted through CloudConfig's storage rather than sent by the stub.
            CloudConfig.getCloudStorage().insertMsg(earlier);
        }

        host.findViewById(R.id.message).performClick();
        android.widget.ScrollView scroll = host.findViewById(R.id.message_scrollview);
        // Opening the chat scrolls down to the newest texts; the first load holds ten, Earlier 1
        // to 10, so Earlier 0 is left out.
        until(() -> scroll.getScrollY() > 0);
        assertTrue(shown(scroll).contains("Earlier 1\n") && !shown(scroll).contains("Earlier 0\n"));
        // Scrolling to the top loads the older text, which is placed above the rest.
        scroll.scrollTo(0, 0);
        until(() -> shown(scroll).contains("Earlier 0\n"));
        assertTrue(shown(scroll).indexOf("Earlier 0\n") < shown(scroll).indexOf("Earlier 1\n"));

        host.findViewById(R.id.message_send).performClick();
        // An empty field is refused with a toast.
        assertEquals(host.getString(R.string.tip_no_input), ShadowToast.getTextOfLatestToast());
        ((EditText) host.findViewById(R.id.message_adit)).setText("Where are you?");
        host.findViewById(R.id.message_send).performClick();
        android.widget.LinearLayout chat = host.findViewById(R.id.message_linearlayout);
        // Waits until the chat holds texts and none of them still reads Sending....
        until(() -> Drive.byClass(chat, "TextView") != null && !shown(chat).contains("Sending..."));
        assertTrue(shown(chat).contains("Where are you?"));
        // The stub's state must hold the sent text.
        assertTrue(Drive.cloud("state", "").contains("Where are you?"));

        // The stub sends a text from the device, which the open chat must show.
        Drive.cloud("text", "sn=" + DEVICE + " text=Parked_at_home");
        until(() -> shown(chat).contains("Parked_at_home"));
        assertTrue(shown(chat).contains("Parked_at_home"));
    }

    /** The texts a view shows, in order. */
    static String shown(View v) {
        // A TextView, Button and EditText included, gives its text and a newline; a ViewGroup
        // gives its children's texts depth first; any other view gives nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            all.append(shown(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void theSettingsPageOpensAboutAndSendsFeedback() throws Exception {
        cloudUser();
        CarControlActivity host = carControl();
        host.findViewById(R.id.navi).performClick();
        host.findViewById(R.id.setting_share_entry).performClick();
        // The share entry opens CarShareActivity; only its start is checked.
        assertEquals(com.car.control.cloud.CarShareActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        host.findViewById(R.id.setting_about_entry).performClick();
        // About is started from the intent the click produced, so that its own clicks can run.
        AboutActivity about = start(AboutActivity.class, shadowOf(host).getNextStartedActivity());
        about.findViewById(R.id.setting_share).performClick();
        about.findViewById(R.id.setting_other_send).performClick();
        // The other-apps share goes through a chooser whose wrapped intent carries the site link.
        Intent shared = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.mainsite.example", shared.getStringExtra(Intent.EXTRA_TEXT));
        host.findViewById(R.id.setting_suggest_entry).performClick();
        SuggestActivity suggest = start(SuggestActivity.class, shadowOf(host).getNextStartedActivity());

        suggest.findViewById(R.id.suggest_send).performClick();
        // A blank suggestion is refused with a toast.
        assertEquals(suggest.getString(R.string.setting_suggest_blank), ShadowToast.getTextOfLatestToast());
        ((EditText) suggest.findViewById(R.id.suggest_edit)).setText("The map is slow");
        ((EditText) suggest.findViewById(R.id.contact_edit)).setText("13800000000");
        suggest.findViewById(R.id.suggest_send).performClick();
        until(() -> suggest.getString(R.string.setting_suggest_thanks).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(suggest.getString(R.string.setting_suggest_thanks), ShadowToast.getTextOfLatestToast());
        // The stub's state must hold the sent suggestion.
        assertTrue(Drive.cloud("state", "").contains("The map is slow"));
    }
}
