package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.ArrayMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.engine.sdk.utils.fastjson.JsonResultHelper;
import com.mibevel.rearviewmirror.net.Api;
import com.mibevel.rearviewmirror.net.UrlHelper;
import com.mibevel.rearviewmirror.ui.main.activity.AgreementActivity;
import com.mibevel.rearviewmirror.ui.main.activity.ChangePhoneActivity;
import com.mibevel.rearviewmirror.ui.main.activity.NewPhoneActivity;
import com.mibevel.rearviewmirror.ui.main.activity.SettingActivity;
import com.orhanobut.hawk.Hawk;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Settings and profile: change phone and the agreement page, against the backend stand-in. */
public class ProfileTest extends AppTest {
    @Before
    public void noUpdate() throws Exception {
        AccountTest.stub("/stub/version?versionNum=1.4.0");
    }

    void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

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
        assertEquals("13900000011", ((TextView) change.findViewById(R.id.cedt_change_phone_phone)).getText().toString());
        ShadowToast.reset();  // the login's own "code sent" toast is not this one
        change.findViewById(R.id.tv_change_phone_codetxt).performClick();
        toast("验证码发送成功");
        ((EditText) change.findViewById(R.id.cedt_change_phone_code)).setText(Drive.sms("13900000011"));
        change.findViewById(R.id.btn_change_phone_next).performClick();
        Intent next = nextStarted();
        assertEquals(NewPhoneActivity.class.getName(), next.getComponent().getClassName());

        NewPhoneActivity phone = start(NewPhoneActivity.class, next);
        ((EditText) phone.findViewById(R.id.cedt_new_phone_phone)).setText("13900000012");
        ShadowToast.reset();
        phone.findViewById(R.id.tv_new_phone_codetxt).performClick();
        toast("验证码发送成功");
        String code = Drive.sms("13900000012");
        ((EditText) phone.findViewById(R.id.cedt_new_phone_code)).setText(code.equals("000000") ? "111111" : "000000");
        phone.findViewById(R.id.btn_new_phone_next).performClick();
        toast("验证码错误");
        assertEquals("13900000011", Hawk.get(AccountTest.KEYS.getUSER_PHONE()));

        ((EditText) phone.findViewById(R.id.cedt_new_phone_code)).setText(code);
        phone.findViewById(R.id.btn_new_phone_next).performClick();
        toast("手机号码更换成功");
        assertTrue(phone.isFinishing());
        assertEquals("13900000012", Hawk.get(AccountTest.KEYS.getUSER_PHONE()));
        assertEquals("false", loginFirst("13900000012"));
        assertEquals("true", loginFirst("13900000011"));
    }

    @Test
    public void theAgreementOpensFromTheSettingsAndClosesWithItsBackButton() throws Exception {
        SettingActivity setting = start(SettingActivity.class, new Intent());
        setting.findViewById(R.id.tv_setting_agreement).performClick();
        AgreementActivity page = start(AgreementActivity.class, nextStarted());
        assertEquals("协议与条款", ((TextView) page.findViewById(R.id.tv_agreement_title)).getText().toString());
        assertEquals("file:////android_asset/xdzxxy_fyxy.html", shadowOf((WebView) page.findViewById(R.id.wb_agreement)).getLastLoadedUrl());
        assertTrue(app().getAssets().open("xdzxxy_fyxy.html").read() > 0);
        page.findViewById(R.id.img_agreement_back).performClick();
        assertTrue(page.isFinishing());
    }
}
