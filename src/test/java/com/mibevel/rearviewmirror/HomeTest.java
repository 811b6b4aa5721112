/*
 * Drives the home and personal tabs of the main screen, and the insurance, scene-order and static
 * screens, under Robolectric. Most tests log in through AccountTest.login with a phone number
 * whose account the backend holds in a different state: with a device, without one, already
 * bought, or with scene orders. pick, click and idle run the main looper after a click, so the
 * toasts, dialogs and fragment changes the click posts are present for the next assertion. started
 * reduces the next started intent to its bare class name. Before each test a version response for
 * 1.4.0 is stubbed, and the home list shows the services for that version.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.mibevel.rearviewmirror.ui.main.activity.AgreementActivity;
import com.mibevel.rearviewmirror.ui.main.activity.CarMaintainActivity;
import com.mibevel.rearviewmirror.ui.main.activity.CreditcardApplyActivity;
import com.mibevel.rearviewmirror.ui.main.activity.CridetApplyWebviewActivity;
import com.mibevel.rearviewmirror.ui.main.activity.InsuranceActivity;
import com.mibevel.rearviewmirror.ui.main.activity.InsuranceDetailActivity;
import com.mibevel.rearviewmirror.ui.main.activity.MainActivity;
import com.mibevel.rearviewmirror.ui.main.activity.PaySuccessActivity;
import com.mibevel.rearviewmirror.ui.main.activity.PhonecardActivationActivity;
import com.mibevel.rearviewmirror.ui.main.activity.PolicyDetailActivity;
import com.mibevel.rearviewmirror.ui.main.activity.ScenesOrderActivity;
import com.mibevel.rearviewmirror.ui.main.activity.ScenesorderDetailActivity;
import com.mibevel.rearviewmirror.ui.main.widget.dialog.SignDialog;
import com.mibevel.rearviewmirror.wxapi.WXPayEntryActivity;
import com.orhanobut.hawk.Hawk;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home and personal tabs, sign-in, anti-theft insurance, scene-insurance orders and the static pages, against the backend stand-in. */
public class HomeTest extends AppTest {
    /**
     * The key constants are shared with AccountTest, so both tests read and write the same Hawk
     * entries.
     */
    static final com.mibevel.rearviewmirror.constant.PrefConstant KEYS = AccountTest.KEYS;

    @Before
    public void noUpdate() throws Exception {
        AccountTest.stub("/stub/version?versionNum=1.4.0");
    }

    MainActivity login(String phone) throws Exception {
        MainActivity main = new AccountTest().login(phone);
        // Two items are the refresh header and the head row, so more than two means the service
        // rows have loaded.
        waitFor(() -> list(main, R.id.xrcy_home).getAdapter().getItemCount() > 2);
        return main;
    }

    static RecyclerView list(android.app.Activity a, int id) {
        return a.findViewById(id);
    }

    static void pick(RecyclerView list, int n) {
        // Scrolling first makes sure the row at position n is bound, because
        // findViewHolderForAdapterPosition finds only laid-out rows.
        list.scrollToPosition(n);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(n).itemView.performClick();
        idle();
    }

    /** Clicks the view and runs what the click posted (toasts, fragment changes). */
    static void click(View v) {
        v.performClick();
        idle();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    String started() throws Exception {
        Intent next = nextStarted();
        // The greedy regex removes everything up to the last dot. For example,
        // ".ui.main.activity.InsuranceActivity" becomes "InsuranceActivity". When nothing was
        // started the result is null.
        return next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void homeShowsUnreadServicesAndClearsAGoneDevice() throws Exception {
        MainActivity main = login("13800138044");
        waitFor(() -> ((TextView) main.findViewById(R.id.tv_home_messagecount)).getText().length() > 0);
        // The unread badge of this account shows 3.
        assertEquals("3", ((TextView) main.findViewById(R.id.tv_home_messagecount)).getText().toString());
        waitFor(() -> list(main, R.id.xrcy_home).getAdapter().getItemCount() == 2 + 3);
        assertEquals(2 + 3, list(main, R.id.xrcy_home).getAdapter().getItemCount());  // refresh header, head, the services for 1.4.0
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_home_name).getVisibility());
        assertTrue(Hawk.contains(KEYS.getUSER_HEAD_URL()));

        MainActivity none = login("13900000201");
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_home_adddevice).getVisibility());
        // The stored IMEI is one the account no longer has, so the refresh below has to remove it.
        Hawk.put(KEYS.getUSER_IMEI(), "860000000000044");  // a device this account no longer has
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));  // the list's "done" header of its first load goes
        Drive.pull(list(none, R.id.xrcy_home), 600);
        // The home screen drops the IMEI from Hawk once the server no longer lists that device.
        waitFor(() -> !Hawk.contains(KEYS.getUSER_IMEI()));
        assertNull(Hawk.get(KEYS.getUSER_IMEI()));
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_home_tip).getVisibility());
    }

    @Test
    public void tilesOpenTheirScreensOnlyWithADevice() throws Exception {
        MainActivity none = login("13900000202");
        ShadowToast.reset();
        // Without a device, the first tile shows a toast and starts no screen.
        pick(list(none, R.id.xrcy_home_head), 0);
        assertEquals("请先绑定设备", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        MainActivity main = login("13800138044");
        // Each entry is the screen started by the tile at that position, and null marks a tile the
        // test skips.
        String[] screens = {"WXPickUpActivity", "TravelTrackActivity", "BookingNavigationActivity", "DrivingReportActivity", null,
                "CameraPreviewActivity", "CollisionwarnActivity", "PhoneFileActivity"};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) continue;  // live monitor: needs the cloud link
            pick(list(main, R.id.xrcy_home_head), i);
            assertEquals(screens[i], started());
        }
    }

    @Test
    public void serviceRowsOpenInsuranceScenesAndTheCardPage() throws Exception {
        MainActivity main = login("13800138044");
        String[] screens = {"InsuranceActivity", "ScenesOrderActivity", "CridetApplyWebviewActivity"};
        for (int i = 0; i < screens.length; i++) {
            // Service rows begin at position 2, after the refresh header and the head row.
            pick(list(main, R.id.xrcy_home), 2 + i);
            assertEquals(screens[i], started());
        }
        CridetApplyWebviewActivity card = start(CridetApplyWebviewActivity.class, new Intent());
        // Calling app.backapp from the page's JavaScript finishes the web screen.
        Drive.js(card.findViewById(R.id.wv_credet_apply_webview), "app.backapp");
        assertTrue(card.isFinishing());
    }

    @Test
    public void dailySignInAddsPointsOnceADay() throws Exception {
        MainActivity main = login("13900000204");
        // The nickname is set on the backend, and the personal tab shows it once the profile has
        // loaded.
        AccountTest.nickname("13900000204", "签到者");  // the tab shows it once it has loaded the profile
        click(main.findViewById(R.id.rbtn_main_personal));
        TextView score = main.findViewById(R.id.tv_personal_myscore);
        waitFor(() -> "签到者".equals(((TextView) main.findViewById(R.id.tv_personal_name)).getText().toString()));
        assertEquals("0", score.getText().toString());
        click(main.findViewById(R.id.img_personal_integral));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SignDialog);
        Dialog sign = ShadowDialog.getLatestDialog();
        // The dialog shows the 1 point gained, and the score on the tab rises from 0 to 1.
        assertEquals("1", ((TextView) sign.findViewById(R.id.tv_sign_integral)).getText().toString());
        assertEquals("1", score.getText().toString());
        sign.findViewById(R.id.tv_sign_cancle).performClick();
        click(main.findViewById(R.id.img_personal_integral));
        // A second sign-in on the same day is refused with this toast.
        assertEquals("请不要重复签到", ShadowToast.getTextOfLatestToast());

        MainActivity again = login("13900000204");  // the stand-in remembers today's sign-in
        click(again.findViewById(R.id.rbtn_main_personal));
        waitFor(() -> "已签到".equals(((TextView) again.findViewById(R.id.tv_main_home_sign)).getText().toString())
                && "签到者".equals(((TextView) again.findViewById(R.id.tv_personal_name)).getText().toString()));
        assertEquals("已签到", ((TextView) again.findViewById(R.id.tv_main_home_sign)).getText().toString());
        again.findViewById(R.id.tv_personal_myscore).performClick();
        Intent scores = nextStarted();
        // The score goes to the next screen as a String extra named SCORE.
        assertEquals("1", scores.getStringExtra("SCORE"));
    }

    @Test
    public void insuranceFormChecksThenPaymentIsCancelledAndTheOrderHeld() throws Exception {
        login("13800138044");
        Drive host = new Drive();  // starts the screens as the phone does (the manifest's launch modes)
        host.start(new Intent(app(), InsuranceActivity.class));
        // top() is the screen currently in front of the Drive stack.
        InsuranceActivity insurance = (InsuranceActivity) host.top();
        waitFor(() -> insurance.findViewById(R.id.tv_insurance_next).isEnabled());
        insurance.findViewById(R.id.tv_insurance_next).performClick();
        until(host, () -> host.top() instanceof WXPayEntryActivity);
        WXPayEntryActivity buy = (WXPayEntryActivity) host.top();
        TextView name = buy.findViewById(R.id.cedt_buy_insurance_framenumber);
        waitFor(() -> name.getText().length() > 0);
        assertEquals("LHGCV1658J8000044", name.getText().toString());
        // A commit with only the 200 box ticked is refused with the toast below. After the 400 box
        // is ticked as well, the commit opens the payment dialog.
        click(buy.findViewById(R.id.cbx_buy_insurance_price_200));
        click(buy.findViewById(R.id.tv_buy_insurance_commit));
        assertEquals("请选择产品类型", ShadowToast.getTextOfLatestToast());
        click(buy.findViewById(R.id.cbx_buy_insurance_price_400));
        click(buy.findViewById(R.id.tv_buy_insurance_commit));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_pay_wechat).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Drive.wxpay();  // WeChat answers: cancelled; the answer reaches the open form
        until(host, () -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        // After the cancelled payment, the stack still holds just the two screens.
        assertEquals(java.util.List.of(InsuranceActivity.class, WXPayEntryActivity.class), AccountTest.screens(host));
        click(buy.findViewById(R.id.tv_buy_insurance_commit));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_pay_alipay).performClick();
        waitFor(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        // A cancelled Alipay payment shows its toast and opens no further screen.
        assertNull(shadowOf(app()).getNextStartedActivity());

        InsuranceActivity held = start(InsuranceActivity.class, new Intent());
        waitFor(() -> held.findViewById(R.id.tv_insurance_next_countdown).getVisibility() == View.VISIBLE);
        String left = ((TextView) held.findViewById(R.id.tv_insurance_next_countdown)).getText().toString();
        // The countdown has to read between 20 and 30 minutes, with 0 days and 0 hours.
        assertTrue(left, left.matches("0天0小时(2\\d|30)分后可以购买"));  // the 30-minute hold, just begun
        assertFalse(held.findViewById(R.id.tv_insurance_next).isEnabled());
    }

    @Test
    public void aBoughtInsuranceShowsItsOrder() throws Exception {
        login("13800138000");
        InsuranceActivity insurance = start(InsuranceActivity.class, new Intent());
        // This account has bought already, so the button reads as bought and is disabled.
        waitFor(() -> "您已购买".equals(((TextView) insurance.findViewById(R.id.tv_insurance_next)).getText().toString()));
        assertFalse(insurance.findViewById(R.id.tv_insurance_next).isEnabled());
        // what WXPayEntryActivity opens once WeChat reports a payment (only a test may say paid)
        PaySuccessActivity paid = start(PaySuccessActivity.class, new Intent());
        paid.findViewById(R.id.btn_pay_success_query).performClick();
        Intent detail = nextStarted();
        assertEquals("InsuranceDetailActivity", detail.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        InsuranceDetailActivity shown = start(InsuranceDetailActivity.class, detail);
        // The detail screen shows the stored order number and product size.
        assertEquals("RS20261117001", ((TextView) shown.findViewById(R.id.tv_insurance_detail_ordernumber)).getText().toString());
        assertEquals("尊享版", ((TextView) shown.findViewById(R.id.tv_insurance_detail_size)).getText().toString());
    }

    @Test
    public void sceneOrdersListDetailPolicyAndCall() throws Exception {
        login("13800138000");
        ScenesOrderActivity orders = start(ScenesOrderActivity.class, new Intent());
        RecyclerView servicing = orders.findViewById(R.id.xrcy_scenes_order_servicing);
        waitFor(() -> servicing.getAdapter().getItemCount() > 1);
        pick(servicing, 1);
        Intent row = nextStarted();
        // The row's order code travels to the detail screen in the codeNumber extra.
        assertEquals("SR20261201001", row.getStringExtra("codeNumber"));
        ScenesorderDetailActivity detail = start(ScenesorderDetailActivity.class, row);
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_scenesorder_detail_name)).getText().toString().equals("长途出行险"));
        detail.findViewById(R.id.tv_scenesorder_detail_query).performClick();
        Intent policy = nextStarted();
        assertEquals(PolicyDetailActivity.class.getName(), policy.getComponent().getClassName());
        PolicyDetailActivity inForce = start(PolicyDetailActivity.class, policy);
        assertEquals("保障中", ((TextView) inForce.findViewById(R.id.tv_policy_detail_status)).getText().toString());
        // With CALL_PHONE granted, the dialog's OK button starts a direct ACTION_CALL.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.tv_scenesorder_detail_contact).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_call_ok).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());

        login("13800138044");  // no scene orders: the empty views show
        ScenesOrderActivity empty = start(ScenesOrderActivity.class, new Intent());
        waitFor(() -> empty.findViewById(R.id.tv_scenes_order_undata).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.img_scenes_order_undata).getVisibility());
    }

    @Test
    public void staticPagesShowTheirContent() throws Exception {
        CreditcardApplyActivity cards = start(CreditcardApplyActivity.class, new Intent());
        pick(list(cards, R.id.xrcy_creditcard_apply), 1);
        AgreementActivity page = start(AgreementActivity.class, nextStarted());
        assertEquals("信用卡申请", ((TextView) page.findViewById(R.id.tv_agreement_title)).getText().toString());
        // The card row opens the agreement screen with the card-application title and loads its
        // web page.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_agreement)).getLastLoadedUrl().startsWith("https://web.u51.com/"));
        assertEquals(app().getString(R.string.a_car_maintain_text), text(start(CarMaintainActivity.class, new Intent()), R.string.a_car_maintain_text));
        assertEquals(app().getString(R.string.a_phonecard_text), text(start(PhonecardActivationActivity.class, new Intent()), R.string.a_phonecard_text));
    }

    /** The text of the screen's view that shows the string, or null. */
    static String text(android.app.Activity a, int string) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText collects the views showing that string; the first one found is taken.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(string), View.FIND_VIEWS_WITH_TEXT);
        // Returns null when no view shows the text, so the assertEquals calls above then fail.
        return found.isEmpty() ? null : ((TextView) found.get(0)).getText().toString();
    }
}
