/*
 * Runs the ADAS pieces through AdasCaller's actions and checks the lines their listeners add to
 * AdasCaller.outputs. Each act runs one action, waits 100 ms and drains the main looper, so
 * messages posted from other threads are delivered before the test checks them. Because outputs is
 * static, it is cleared before every test.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;

/** The ADAS parts that nothing in the tree starts, run as their caller (AdasCaller, the run's `adas` actions) runs them. */
@org.robolectric.annotation.Config(shadows = HostYuvImage.class)
public class AdasTest extends AppTest {

    @org.junit.Before
    public void noOutputsYet() {
        // Without this, a test would also see lines left by an earlier test.
        AdasCaller.outputs.clear();
    }

    /** A driver action, then the main looper delivers what the app's threads posted. */
    void act(String line) throws Exception {
        AdasCaller.act(line.split(" ", 3));
        // Gives the pieces' own threads time to post before the looper is drained.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastOutput() {
        return AdasCaller.outputs.get(AdasCaller.outputs.size() - 1);
    }

    @Test
    public void formPostCloudSearchAndEventBusReportToTheirListeners() throws Exception {
        act("adas post https://sdk.example/token_requst imei=861234567890123");
        waitFor(() -> AdasCaller.outputs.size() == 3);
        assertEquals("post started", AdasCaller.outputs.get(0));
        assertTrue(lastOutput(), lastOutput().startsWith("post answered {\"ret\": 0, \"key\""));
        AdasCaller.outputs.clear();
        act("adas cloud local ak=a&geotable_id=1&q=%E5%A4%A9%E5%AE%89%E9%97%A8");
        waitFor(() -> !AdasCaller.outputs.isEmpty());
        assertTrue(lastOutput(), lastOutput().startsWith("cloud search 0 ") && lastOutput().contains("\"title\":\"天安门\""));
        act("adas cloud rgc ak=a&location=39.9,116.4");
        waitFor(() -> AdasCaller.outputs.size() == 2);
        assertTrue(lastOutput(), lastOutput().startsWith("cloud rgc 2 "));
        AdasCaller.outputs.clear();
        act("adas events first second");
        // Publishing is held back until delivery is asked for, so the published line comes before
        // both events, in publishing order.
        assertEquals(java.util.Arrays.asList("published 2, delivering", "event first", "event second"), AdasCaller.outputs);
    }

    @Test
    public void aKeptKeyIsRefusedDroppedAfter30DaysAndTheLicenceServerGivesNoNewOne() throws Exception {
        // Writes a key stamped 31 days back, then starts verification.
        act("adas verify 31");
        java.io.File key = new java.io.File(app().getFilesDir(), "SecretKey");
        assertTrue(key.exists());
        // Right after starting, the result is still 0. The only message, what 3 with arg1 1,
        // arrives after the wait, and by then the kept key file is gone.
        assertEquals(0, AdasCaller.auth.getVerifyResult());
        Thread.sleep(15000);
        waitFor(() -> AdasCaller.outputs.contains("message 3 1"));
        assertEquals(java.util.Arrays.asList("message 3 1"), AdasCaller.outputs);
        assertFalse(key.exists());
        assertEquals(0, AdasCaller.auth.getVerifyResult());
    }

    @Test
    public void uploaderSendsTheDataFilesToOssOnceTheNetworkIsUpAndDeletesThem() throws Exception {
        // The zd name gives a 64 by 48 frame, so its file holds 64*48*3/2 = 4608 bytes. The rd and
        // ed files get a two-line CSV.
        act("adas upload rd_1765900000_1 ed_1765900000_2 zd_1765000000_3_0_64_48");
        java.io.File files = app().getFilesDir();
        assertTrue(new java.io.File(files, "rd_1765900000_1").exists());
        Thread.sleep(20000);
        // Done once no rd_, ed_ or zd_ file is left. Each file must then appear in the object
        // listing under today's date folder, with .gz added.
        waitFor(() -> files.list((dir, name) -> name.matches("(rd|ed|zd)_.*")).length == 0);
        String date = com.drarilio.adas.AppUtils.currentDateString();
        try (java.io.InputStream in = new java.net.URL("https://sdk.example/stub/oss").openStream()) {
            org.json.JSONObject oss = new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
            assertTrue(oss.toString(), oss.has("merge-merchant/examplecorp/" + date + "/rd_1765900000_1.gz"));
            assertTrue(oss.toString(), oss.has("merge-merchant/examplecorp/" + date + "/ed_1765900000_2.gz"));
            assertTrue(oss.toString(), oss.has("merge-merchant/examplecorp/" + date + "/zd_1765000000_3_0_64_48.gz"));
        }
    }

    @Test
    public void detectorTellsHardBrakeAndTurnButNotSteadyDriving() throws Exception {
        // A 15 m/s fix, then 150 gravity-only samples 20 ms apart (about 3 s), must give one
        // forward-running line and nothing more.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        act("adas detect");
        act("fix 31.23 121.47 15");
        act("sensor accel 0 0 9.8 150");
        assertEquals("[VMotion_RUN VDirection_Forward Slope_None turn 0° safe 1]", AdasCaller.outputs.toString());
        // Twenty yaw samples of 0.5 (about 0.4 s) turn the latest state to a left turn.
        act("sensor gyro 0 0 0.5 20");
        assertTrue(lastOutput(), lastOutput().startsWith("VMotion_RUN VDirection_TurnLeft"));
        act("sensor gyro 0 0 0 5");
        // Stopping the yaw and then adding 6 on the y axis must produce a sudden-brake line
        // somewhere in the output.
        act("sensor accel 0 6 9.8 5");
        assertTrue(AdasCaller.outputs.toString(), AdasCaller.outputs.stream().anyMatch(o -> o.startsWith("VMotion_SuddenBrake")));
    }
}
