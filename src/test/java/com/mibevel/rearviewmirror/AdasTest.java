package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;

/** The ADAS parts that nothing in the tree starts, run as their caller (AdasCaller, the run's `adas` actions) runs them. */
public class AdasTest extends AppTest {

    /** A driver action, then the main looper delivers what the app's threads posted. */
    void act(String line) throws Exception {
        AdasCaller.act(line.split(" ", 3));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastOutput() {
        return AdasCaller.outputs.get(AdasCaller.outputs.size() - 1);
    }

    @Test
    public void uploaderSendsTheDataFilesToOssOnceTheNetworkIsUpAndDeletesThem() throws Exception {
        act("adas upload rd_1765900000_1 ed_1765900000_2");
        java.io.File files = app().getFilesDir();
        assertTrue(new java.io.File(files, "rd_1765900000_1").exists());
        Thread.sleep(20000);
        waitFor(() -> files.list((dir, name) -> name.startsWith("rd_") || name.startsWith("ed_")).length == 0);
        String date = com.drarilio.adas.AppUtils.currentDateString();
        try (java.io.InputStream in = new java.net.URL("https://sdk.example/stub/oss").openStream()) {
            org.json.JSONObject oss = new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
            assertTrue(oss.toString(), oss.has("merge-merchant/examplecorp/" + date + "/rd_1765900000_1.gz"));
            assertTrue(oss.toString(), oss.has("merge-merchant/examplecorp/" + date + "/ed_1765900000_2.gz"));
        }
    }

    @Test
    public void detectorTellsHardBrakeAndTurnButNotSteadyDriving() throws Exception {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        act("adas detect");
        act("fix 31.23 121.47 15");
        act("sensor accel 0 0 9.8 150");
        assertEquals("[VMotion_RUN VDirection_Forward Slope_None turn 0° safe 1]", AdasCaller.outputs.toString());
        act("sensor gyro 0 0 0.5 20");
        assertTrue(lastOutput(), lastOutput().startsWith("VMotion_RUN VDirection_TurnLeft"));
        act("sensor gyro 0 0 0 5");
        act("sensor accel 0 6 9.8 5");
        assertTrue(AdasCaller.outputs.toString(), AdasCaller.outputs.stream().anyMatch(o -> o.startsWith("VMotion_SuddenBrake")));
    }
}
