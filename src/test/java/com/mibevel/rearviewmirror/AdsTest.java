package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.car.ad.ADItem;
import com.car.ad.ADManager;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.car.control.cloud.CloudConfig;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Ads (stubs/ads) after the cloud login, and the online upgrade (stubs/upgrade). */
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
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);  // as the run does
    }

    /** The car-control host of a new cloud user, once its cloud login is through. */
    CarControlActivity carControl() throws Exception {
        CloudTest.cloudUser();
        CarControlActivity host = start(CarControlActivity.class, new Intent());
        waitFor(() -> {
            runServices();
            return WebSocketUtil.getStatus() == 2 && CloudConfig.curUser().authorid != 0;
        });
        return host;
    }

    @Test
    public void adsComeAfterTheCloudLoginAndATapOnTheSplashReportsTheClickAndOpensTheLink() throws Exception {
        CarControlActivity host = carControl();
        waitFor(() -> ADManager.instance().getADList().size() == 2);
        List<ADItem> ads = ADManager.instance().getADList();
        assertEquals(2, ads.size());  // the expired ad 3 is dropped
        assertEquals(1, ads.get(0).adid);

        AdsCaller.splash(host);
        AdsCaller.shown.performClick();
        String click = "{\"clientid\": \"" + CloudConfig.curUser().authorid + "\", \"adid\": \"1\", \"clicked\": \"1\"";
        waitFor(() -> {
            try {
                return AdsCaller.stub("https://api.autohelper.example", "state", "").contains(click);
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(AdsCaller.stub("https://api.autohelper.example", "state", "").contains(click));
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals("http://www.mainsite.example/promo", link.getDataString());
    }
}
