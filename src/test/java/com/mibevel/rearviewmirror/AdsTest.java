/*
 * Drives two car-control flows against local Python stub servers: ads that arrive after a cloud
 * login, with a splash tap that is reported and opens the ad's link, and an online upgrade that is
 * offered, downloaded and handed to the installer. Waits poll through waitFor or until and return
 * quietly on timeout, so each test asserts the awaited condition again afterwards.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import com.car.ad.ADItem;
import com.car.ad.ADManager;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.cloud.CloudConfig;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Ads (stubs/ads) after the cloud login, and the online upgrade (stubs/upgrade), which goes first: its Config paths are the first test's. */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class AdsTest extends AppTest {
    static {
        try {
            standIn("stubs/ads/server.py", "127.0.0.4", 443, "target/ads.log");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void host() throws Exception {
        hostServices();
        hostInstall();  // as the run does: the app on the phone, signed with the release key
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);  // as the run does
    }

    /** The car-control host of a new cloud user, once its cloud login is through. */
    CarControlActivity carControl() throws Exception {
        CloudTest.cloudUser();
        CarControlActivity host = start(CarControlActivity.class, new Intent());
        // The authorid must be non-zero as well, since the click report checked below carries it
        // as clientid.
        until(() -> WebSocketUtil.getStatus() == 2 && CloudConfig.curUser().authorid != 0);
        return host;
    }

    @Test
    public void adsComeAfterTheCloudLoginAndATapOnTheSplashReportsTheClickAndOpensTheLink() throws Exception {
        org.robolectric.shadows.ShadowBuild.setModel("Pixel 3");  // a phone whose model name has a space
        CarControlActivity host = carControl();
        waitFor(() -> ADManager.instance().getADList().size() == 2);
        List<ADItem> ads = ADManager.instance().getADList();
        assertEquals(2, ads.size());  // the expired ad 3 is dropped
        assertEquals(1, ads.get(0).adid);

        AdsCaller.splash(host);
        AdsCaller.shown.performClick();
        // The expected start of the click report in the stub's state: this user's authorid, ad 1,
        // clicked 1; the closing brace is left off so that later fields do not matter.
        String click = "{\"clientid\": \"" + CloudConfig.curUser().authorid + "\", \"adid\": \"1\", \"clicked\": \"1\"";
        waitFor(() -> {
            try {
                // A failed request counts as not yet, so a slow server only lengthens the wait.
                return AdsCaller.stub("https://api.autohelper.example", "state", "").contains(click);
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(AdsCaller.stub("https://api.autohelper.example", "state", "").contains(click));
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals("http://www.mainsite.example/promo", link.getDataString());
    }

    /**
     * The newest dialog only while it is an AlertDialog still showing, else null, so a dismissed
     * dialog satisfies no wait.
     */
    static AlertDialog dialog() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * NAME_ASCENDING compares names character by character, and 'N' sorts before 'd', so this test
     * runs before the ads test.
     */
    @Test
    @Config(shadows = HostPackages.class)
    public void aNewerVersionIsOfferedOnDemandWithItsChangelogThenDownloadedCheckedAndInstalledPastTheUnknownSourcesSetting() throws Exception {
        standIn("stubs/upgrade/server.py", "127.0.0.5", 80, "target/upgrade.log");
        AdsCaller.stub("http://dl.upgrade.example", "publish", "versionname=1.4.0 versioncode=140");
        CarControlActivity host = start(CarControlActivity.class, new Intent());
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app()).getLong("last_check_time", 0) != 0);  // the daily check: none newer
        // The newer release is published only after last_check_time is set, so the start-up check
        // never sees it and only the manual check below offers it.
        AdsCaller.stub("http://dl.upgrade.example", "publish", "versionname=1.5.0 versioncode=150 changelog=Faster");
        host.findViewById(R.id.navi).performClick();
        host.findViewById(R.id.setting_upgrade_entry).performClick();
        waitFor(() -> dialog() != null);
        // Tip, blank line, version name, log heading, then each changelog line ending in a
        // newline, here just Faster.
        assertEquals(host.getString(R.string.tip_newversion_message) + "\n\n1.5.0" + host.getString(R.string.msg_upgrade_loginfo) + "\nFaster\n",
                shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // String.valueOf keeps a dialog without a message from throwing while the download runs.
        waitFor(() -> dialog() != null && host.getString(R.string.install_message).equals(String.valueOf(shadowOf(dialog()).getMessage())));
        // Set before confirming, so the app must send the user to the unknown-sources setting as
        // well as to the installer.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.Map<String, Intent> started = new java.util.HashMap<>();
        // Drains every started activity into a map by action; a later intent with the same action
        // replaces an earlier one.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) started.put(i.getAction(), i);
        assertTrue(started.containsKey(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        Intent install = started.get(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.mibevel.rearviewmirror.fileprovider/external/CarDVR/cache/CarAssist.apk", install.getDataString());
    }
}
