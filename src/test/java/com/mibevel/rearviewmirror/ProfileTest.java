/*
 * Checks the settings and profile screens against the backend. Before each test, noUpdate
 * registers the version answer, and tests log in through AccountTest where they need an account.
 * toast() waits for one toast text and then clears it. loginFirst() asks the backend whether a
 * phone number counts as a first login. pickPhoto() plays the user's side of a photo picker that a
 * screen has just started. The tests cover moving an account to a new number, the agreement page,
 * feedback with a picture, and keeping profile edits across a new profile screen.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.ArrayMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.engine.sdk.library.wheelview.WheelView;
import com.engine.sdk.utils.fastjson.JsonResultHelper;
import com.mibevel.rearviewmirror.net.Api;
import com.mibevel.rearviewmirror.net.UrlHelper;
import com.mibevel.rearviewmirror.ui.main.activity.AgreementActivity;
import com.mibevel.rearviewmirror.ui.main.activity.ChangePhoneActivity;
import com.mibevel.rearviewmirror.ui.main.activity.FeedbackActivity;
import com.mibevel.rearviewmirror.ui.main.activity.ModifyNickActivity;
import com.mibevel.rearviewmirror.ui.main.activity.NewPhoneActivity;
import com.mibevel.rearviewmirror.ui.main.activity.PersonalInfoActivity;
import com.mibevel.rearviewmirror.ui.main.activity.ScalActivity;
import com.mibevel.rearviewmirror.ui.main.activity.SettingActivity;
import com.orhanobut.hawk.Hawk;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and profile: change phone, feedback, the profile and the agreement page, against the backend stand-in. */
public class ProfileTest extends AppTest {
    @Before
    public void noUpdate() throws Exception {
        AccountTest.stub("/stub/version?versionNum=1.4.0");
    }

    /**
     * Waits for the latest toast to equal text, asserts it, then clears the toast record; without
     * clearing, a later call for the same text, as with the three 修改成功 calls in the profile test,
     * would pass on the old toast.
     */
    void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /**
     * Sends the phone to the login-first endpoint, blocks for the answer and returns its
     * isLoginFirst value as text; the phone test expects "false" for the number the account moved
     * to and "true" for the old one.
     */
    static String loginFirst(String phone) {
        ArrayMap<String, Object> p = new ArrayMap<>();
        p.put("phone", phone);
        return new JsonResultHelper(String.valueOf(Api.getRequest(UrlHelper.INSTANCE.getLOGIN_SELECTLOGINFIRST(), p).blockingGet().getData()))
                .getContentByKey("isLoginFirst");
    }

    @Test
    public void changingThePhoneMovesTheAccountToTheNewNumberAfterBothCodes() throws Exception {
        new AccountTest().login("13900000011");
        ChangePhoneActivity change = start(ChangePhoneActivity.class, new Intent());
        // The change screen shows the logged-in number before any input.
        assertEquals("13900000011", ((TextView) change.findViewById(R.id.cedt_change_phone_phone)).getText().toString());
        ShadowToast.reset();  // the login's own "code sent" toast is not this one
        // Asking for a code must bring the code-sent toast; the code entered next is read from the
        // SMS sent to the old number.
        change.findViewById(R.id.tv_change_phone_codetxt).performClick();
        toast("验证码发送成功");
        ((EditText) change.findViewById(R.id.cedt_change_phone_code)).setText(Drive.sms("13900000011"));
        // The right code for the old number leads on to the new-phone screen.
        change.findViewById(R.id.btn_change_phone_next).performClick();
        Intent next = nextStarted();
        assertEquals(NewPhoneActivity.class.getName(), next.getComponent().getClassName());

        NewPhoneActivity phone = start(NewPhoneActivity.class, next);
        ((EditText) phone.findViewById(R.id.cedt_new_phone_phone)).setText("13900000012");
        ShadowToast.reset();
        phone.findViewById(R.id.tv_new_phone_codetxt).performClick();
        toast("验证码发送成功");
        // The real code is kept for the second try; the first try enters one that differs from it:
        // 111111 if the code is 000000, else 000000.
        String code = Drive.sms("13900000012");
        ((EditText) phone.findViewById(R.id.cedt_new_phone_code)).setText(code.equals("000000") ? "111111" : "000000");
        phone.findViewById(R.id.btn_new_phone_next).performClick();
        // A wrong code is refused, and the stored phone stays the old number.
        toast("验证码错误");
        assertEquals("13900000011", Hawk.get(AccountTest.KEYS.getUSER_PHONE()));

        ((EditText) phone.findViewById(R.id.cedt_new_phone_code)).setText(code);
        phone.findViewById(R.id.btn_new_phone_next).performClick();
        toast("手机号码更换成功");
        // Success finishes the screen and stores the new number in Hawk.
        assertTrue(phone.isFinishing());
        assertEquals("13900000012", Hawk.get(AccountTest.KEYS.getUSER_PHONE()));
        // The backend now knows the new number, while the old one counts as a first login again.
        assertEquals("false", loginFirst("13900000012"));
        assertEquals("true", loginFirst("13900000011"));
    }

    @Test
    public void theAgreementOpensFromTheSettingsAndClosesWithItsBackButton() throws Exception {
        SettingActivity setting = start(SettingActivity.class, new Intent());
        // The settings link opens the agreement page, which loads the terms file from the app's
        // assets.
        setting.findViewById(R.id.tv_setting_agreement).performClick();
        AgreementActivity page = start(AgreementActivity.class, nextStarted());
        assertEquals("协议与条款", ((TextView) page.findViewById(R.id.tv_agreement_title)).getText().toString());
        assertEquals("file:////android_asset/xdzxxy_fyxy.html", shadowOf((WebView) page.findViewById(R.id.wb_agreement)).getLastLoadedUrl());
        // read() gives the asset's first byte, or -1 for an empty file, so > 0 proves there is
        // content.
        assertTrue(app().getAssets().open("xdzxxy_fyxy.html").read() > 0);
        page.findViewById(R.id.img_agreement_back).performClick();
        assertTrue(page.isFinishing());
    }

    /** The user picks the newest photo on the phone in the picker that the screen started; the picker's result goes back to it. */
    void pickPhoto(Activity screen) throws Exception {
        // Puts a frame into the phone's DCIM folder, so the picker's first item is that photo.
        Drive.push("stubs/dashcam/frames/F0.jpg", "DCIM");
        // The caller must have started the picker already; its intent is the next one started.
        Intent asked = nextStarted();
        BoxingActivity picker = start(BoxingActivity.class, asked);
        ((ListView) picker.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Hands the picker's result code and intent back to the screen as the answer to the
        // request it made.
        shadowOf(screen).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void feedbackSendsTheTextWithTheUploadedPicturesOnly() throws Exception {
        new AccountTest().login("13900000013");
        FeedbackActivity feedback = start(FeedbackActivity.class, new Intent());
        RecyclerView grid = feedback.findViewById(R.id.rcy_feedback_image);
        // The first grid cell opens the picker that pickPhoto() then answers.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        pickPhoto(feedback);
        // After the upload the grid holds two items, and data entry 0 is a map whose url is the
        // uploaded picture.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        String url = (String) ((java.util.Map<?, ?>) ((com.mibevel.rearviewmirror.ui.main.adapter.FeedbackImageAdapter) grid.getAdapter()).getDatas().get(0)).get("url");
        // Clicking the picture opens ScalActivity with that same url.
        grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.img_icon).performClick();
        Intent big = nextStarted();
        assertEquals(ScalActivity.class.getName(), big.getComponent().getClassName());
        assertEquals(url, big.getStringExtra("url"));

        // Sending with no text is refused with a toast.
        feedback.findViewById(R.id.btn_feedback_commit).performClick();
        toast("请填写反馈内容");
        ((EditText) feedback.findViewById(R.id.edt_feedback_content)).setText("画面偶尔卡顿");
        feedback.findViewById(R.id.btn_feedback_commit).performClick();
        toast("反馈成功，感谢您的反馈");
        // Reads back what the backend kept for the feedback.
        String stored = new String(new java.net.URL("https://gw-gateway.vendor.example/stub/feedback").openStream().readAllBytes(), "UTF-8");
        // The kept body must pair the text with exactly the uploaded url as imageContent.
        assertTrue(stored, stored.contains("\"content\": \"画面偶尔卡顿\", \"imageContent\": \"" + url + "\""));
    }

    @Test
    public void theProfileKeepsTheAvatarNicknameSexAndCity() throws Exception {
        start(com.mibevel.rearviewmirror.ui.main.activity.LoadingActivity.class, new Intent());
        nextStarted();  // the first start fills the city table, then routes
        new AccountTest().login("13900000014");
        PersonalInfoActivity info = start(PersonalInfoActivity.class, new Intent());
        // The head row opens a dialog, so the test waits until it is the latest one.
        info.findViewById(R.id.tv_personal_info_head).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.mibevel.rearviewmirror.ui.main.widget.dialog.CameraForHeadDialog);
        // The album entry starts the picker; pickPhoto answers it, and the avatar save ends with a
        // toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera_for_head_album).performClick();
        pickPhoto(info);
        toast("头像保存成功");

        info.findViewById(R.id.tv_personal_info_nicknametxt).performClick();
        ModifyNickActivity nick = start(ModifyNickActivity.class, nextStarted());
        // An empty nickname is refused.
        nick.findViewById(R.id.tv_modify_nick_commit).performClick();
        toast("请输入昵称");
        ((EditText) nick.findViewById(R.id.cedt_modify_nick_nickname)).setText("小李");
        nick.findViewById(R.id.tv_modify_nick_commit).performClick();
        toast("修改成功");

        info.findViewById(R.id.tv_personal_info_sextxt).performClick();
        // Picking male saves at once and brings the same success toast, which toast() can match
        // only because the previous one was cleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_sex_male).performClick();
        toast("修改成功");
        info.findViewById(R.id.tv_personal_info_areatxt).performClick();
        android.app.Dialog city = ShadowDialog.getLatestDialog();
        WheelView cities = city.findViewById(R.id.wv_select_city_city);
        // The city wheel gets its adapter once the city table has been read, and the
        // LoadingActivity start above filled that table.
        waitFor(() -> cities.getViewAdapter() != null);
        // Turning the province wheel to item 1 reloads the city wheel; the wait makes sure its
        // first city is 广州市 before submitting.
        Drive.wheel(city.findViewById(R.id.wv_select_city_provice), 1);
        waitFor(() -> "广州市".equals(((com.engine.sdk.library.wheelview.AbstractWheelTextAdapter) cities.getViewAdapter()).getItemText(0)));
        city.findViewById(R.id.tv_select_city_submit).performClick();
        toast("修改成功");

        // A new profile screen reloads the saved values; the area shows province and city joined,
        // so 广东省 plus 广州市.
        PersonalInfoActivity again = start(PersonalInfoActivity.class, new Intent());
        TextView name = again.findViewById(R.id.tv_personal_info_nickname);
        waitFor(() -> "小李".equals(name.getText().toString()));
        assertEquals("小李", name.getText().toString());
        assertEquals("男", ((TextView) again.findViewById(R.id.tv_personal_info_sex)).getText().toString());
        assertEquals("广东省广州市", ((TextView) again.findViewById(R.id.tv_personal_info_area)).getText().toString());
    }
}
