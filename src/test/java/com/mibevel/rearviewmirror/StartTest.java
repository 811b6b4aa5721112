/*
 * Checks the start screen's routing and the consent and login screens. routedTo() starts
 * LoadingActivity and returns the class of the activity it starts next. The route depends on the
 * USER_CONFIRM and IS_LOGIN values in Hawk, which the tests set or leave unset. The consent screen
 * stores 0 or 1 under USER_CONFIRM, and the login screen links to the two agreement pages.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import com.mibevel.rearviewmirror.constant.PrefConstant;
import com.mibevel.rearviewmirror.db.manager.CityModeManager;
import com.mibevel.rearviewmirror.ui.main.activity.AgreementActivity;
import com.mibevel.rearviewmirror.ui.main.activity.CustomConfirmActivity;
import com.mibevel.rearviewmirror.ui.main.activity.LoadingActivity;
import com.mibevel.rearviewmirror.ui.main.activity.LoginActivity;
import com.mibevel.rearviewmirror.ui.main.activity.MainActivity;
import com.orhanobut.hawk.Hawk;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Start, routing, privacy consent, agreement pages and the login screen. */
public class StartTest extends AppTest {

    String routedTo() throws InterruptedException {
        start(LoadingActivity.class, new Intent());
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void firstStartSeedsTheCitiesOnceAndAsksForConsent() throws Exception {
        // With nothing stored, the start asks for consent and fills the city table: parent id "0"
        // lists the provinces, and the first province has cities of its own.
        assertEquals(CustomConfirmActivity.class.getName(), routedTo());
        int provinces = CityModeManager.queryCityList("0").blockingGet().size();
        assertTrue(provinces > 0);
        String firstProvince = CityModeManager.queryCityList("0").blockingGet().get(0).getId();
        assertFalse(CityModeManager.queryCityList(firstProvince).blockingGet().isEmpty());

        // A second start routes the same way and leaves the province count as it was, so seeding
        // does not add rows twice.
        assertEquals(CustomConfirmActivity.class.getName(), routedTo());
        assertEquals(provinces, CityModeManager.queryCityList("0").blockingGet().size());
    }

    @Test
    public void routesByConsentAndLogin() throws Exception {
        // Consent given without a login leads to the login screen; once logged in, the start leads
        // to the main screen.
        Hawk.put(PrefConstant.INSTANCE.getUSER_CONFIRM(), 1);
        assertEquals(LoginActivity.class.getName(), routedTo());
        Hawk.put(PrefConstant.INSTANCE.getIS_LOGIN(), true);
        assertEquals(MainActivity.class.getName(), routedTo());
    }

    @Test
    public void consentAgreeOpensLoginAndDisagreeCloses() throws Exception {
        CustomConfirmActivity confirm = start(CustomConfirmActivity.class, new Intent());
        assertEquals("file:////android_asset/xdzxxy_j.html",
                shadowOf((WebView) confirm.findViewById(R.id.webView_custom_confirm)).getLastLoadedUrl());
        // Cancel closes the screen and stores 0; the default of -1 in the read tells a refusal
        // apart from a value that was never stored.
        confirm.findViewById(R.id.tv_custom_confirm_cancle).performClick();
        assertTrue(confirm.isFinishing());
        assertEquals(0, (int) Hawk.get(PrefConstant.INSTANCE.getUSER_CONFIRM(), -1));

        confirm = start(CustomConfirmActivity.class, new Intent());
        // Agreeing stores 1 and starts the login screen.
        confirm.findViewById(R.id.tv_custom_confirm_ok).performClick();
        assertEquals(1, (int) Hawk.get(PrefConstant.INSTANCE.getUSER_CONFIRM(), -1));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void loginScreenOpensBothAgreementPages() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.tv_login_agreement).performClick();
        Intent terms = nextStarted();
        login.findViewById(R.id.tv_login_private_agreement).performClick();
        Intent privacy = nextStarted();
        // Each link starts an intent whose url extra names its own asset page.
        assertEquals("file:////android_asset/xdzxxy_fyxy.html", terms.getStringExtra("url"));
        assertEquals("file:////android_asset/xdzxxy_ysxy.html", privacy.getStringExtra("url"));

        // The agreement page loads the url its intent carries.
        AgreementActivity page = start(AgreementActivity.class, privacy);
        assertEquals(privacy.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.wb_agreement)).getLastLoadedUrl());
        page.findViewById(R.id.img_agreement_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginScreenRefusesAnEmptyPhone() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.btn_login_login).performClick();
        // Running the main looper's pending work lets the toast show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        // A refused login leaves every control of the login form on screen.
        for (int id : new int[] {R.id.cedt_login_phone, R.id.cedt_login_code, R.id.cbx_login_agreement, R.id.tv_login_codetxt, R.id.img_login_wx}) {
            assertTrue(login.findViewById(id).isShown());
        }
    }
}
