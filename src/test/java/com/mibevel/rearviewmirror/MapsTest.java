/*
 * Exercises the map screens end to end. Before each test, a version check is stubbed and the car
 * owner logs in. Each test then puts trips, positions or a friend's location in place through
 * Drive, starts screens, clicks as a user would, and uses waitFor to wait until the backend's
 * answers reach the views. Screens opened by a click are taken from nextStarted() and started by
 * hand, and a result from one screen is handed back to another with receiveResult.
 */
package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.mibevel.rearviewmirror.constant.ACacheConstant;
import com.mibevel.rearviewmirror.constant.PrefConstant;
import com.mibevel.rearviewmirror.ui.main.activity.MainActivity;
import com.mibevel.rearviewmirror.ui.map.activity.AllTravelActivity;
import com.mibevel.rearviewmirror.ui.map.activity.BookingNavigationActivity;
import com.mibevel.rearviewmirror.ui.map.activity.DrivingReportActivity;
import com.mibevel.rearviewmirror.ui.map.activity.MyScoreActivity;
import com.mibevel.rearviewmirror.ui.map.activity.PickupRecordActivity;
import com.mibevel.rearviewmirror.ui.map.activity.SearchAddressActivity;
import com.mibevel.rearviewmirror.ui.map.activity.TravelTrackActivity;
import com.mibevel.rearviewmirror.ui.map.activity.WXPickUpActivity;
import com.mibevel.rearviewmirror.ui.map.activity.WXPickupDetailActivity;
import com.mibevel.rearviewmirror.ui.map.widget.BookingNavigationSendDialog;
import com.mibevel.rearviewmirror.ui.map.widget.WXPickupContinueDialog;
import com.orhanobut.hawk.Hawk;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screens (WeChat pickup and its history, trips, reports, navigation, points) against the backend stand-in. */
public class MapsTest extends AppTest {
    static final String OWNER = "13800138000";  // seed.json binds the car 860000000000011 to this phone
    static final String TRIP = "/stub/trip?imei=860000000000011&to=22.5262,113.9308&";  // the dashcam reports a trip

    /**
     * Runs before every test, so each one starts logged in as the owner of the seeded car, with
     * the version endpoint already answered.
     */
    @Before
    public void loggedInAsTheCarOwner() throws Exception {
        AccountTest.stub("/stub/version?versionNum=1.4.0");
        new AccountTest().login(OWNER);
    }

    /**
     * Only startPickup sets this; tests that open no pickup screen leave it null.
     */
    org.robolectric.android.controller.ActivityController<WXPickUpActivity> pickupScreen;

    /** The RxBus is the process's: a pickup screen left open would answer the next test's dialogs too. */
    @org.junit.After
    public void closePickupScreen() {
        if (pickupScreen != null) pickupScreen.pause().stop().destroy();
    }

    /**
     * Returns the latest dialog only while it is still showing, so waitFor(() -> dialog() == null)
     * waits until a loading dialog has been dismissed.
     */
    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Casts the view to TextView, so a view id that is not in the layout yet fails with an
     * exception rather than returning empty text.
     */
    String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts a pickup from far away from the car (the continue dialog), as the user does. */
    WXPickUpActivity startPickup() throws Exception {
        // The phone's position has to be set before setup() so that the screen reads it when it
        // starts.
        Drive.location("22.6000", "113.9000");
        pickupScreen = org.robolectric.Robolectric.buildActivity(WXPickUpActivity.class, new Intent()).setup();
        WXPickUpActivity pickup = pickupScreen.get();
        // An empty start field means the screen has not resolved the phone's position yet, so
        // clicking now would be premature.
        waitFor(() -> !text(pickup, R.id.tv_wxpick_up_start).isEmpty());
        pickup.findViewById(R.id.tv_wxpick_up_load).performClick();
        assertTrue(dialog() instanceof WXPickupContinueDialog);
        dialog().findViewById(R.id.tv_wxpickup_continue_continue).performClick();
        // The button's caption changes from "start pickup" to "cancel pickup" only once the
        // backend has accepted the pickup.
        waitFor(() -> text(pickup, R.id.tv_wxpick_up_load).equals("取消接人"));
        return pickup;
    }

    @Test
    public void pickupStartsAndIsCancelled() throws Exception {
        WXPickUpActivity pickup = startPickup();
        assertEquals("取消接人", text(pickup, R.id.tv_wxpick_up_load));
        // Starting a pickup stores its track id in Hawk, and the stored id begins with PK.
        assertTrue(Hawk.get(PrefConstant.INSTANCE.getSAVE_PICKUP_TRACKID(), "").startsWith("PK"));
        pickup.findViewById(R.id.tv_wxpick_up_load).performClick();
        // The cancel click opens a confirmation dialog, and the pickup is cancelled only once it
        // is confirmed.
        dialog().findViewById(R.id.tv_cancle_pickup_confirm).performClick();
        waitFor(() -> "取消接人成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("发起接人", text(pickup, R.id.tv_wxpick_up_load));
    }

    @Test
    public void pickupHistoryShowsWhereTheFriendWas() throws Exception {
        WXPickUpActivity pickup = startPickup();
        // Gives the friend a position so that the pickup's record has a destination to show.
        Drive.backend("/stub/friend?latitude=22.5150&longitude=113.9480");
        pickup.findViewById(R.id.tv_wxpick_up_record).performClick();
        PickupRecordActivity records = start(PickupRecordActivity.class, nextStarted());
        RecyclerView list = records.findViewById(R.id.xrcy_pickup_record);
        // Waits for more than two items to be loaded, so that position 1 is bound before it is
        // clicked.
        waitFor(() -> list.getAdapter().getItemCount() > 2);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        WXPickupDetailActivity detail = start(WXPickupDetailActivity.class, nextStarted());
        assertEquals("进行中", text(detail, R.id.tv_wxpickup_detail_status));
        assertEquals("深圳市南山区深圳湾公园附近", text(detail, R.id.tv_wxpickup_detail_end));

        // Cancels the pickup here so that it does not stay running after the test.
        pickup.findViewById(R.id.tv_wxpick_up_load).performClick();
        dialog().findViewById(R.id.tv_cancle_pickup_confirm).performClick();
        waitFor(() -> text(pickup, R.id.tv_wxpick_up_load).equals("发起接人"));
    }

    @Test
    public void tripTrackShowsTheLatestTripThenOneChosenFromTheList() throws Exception {
        // Two trips are reported, and the second (20 minutes, 4 sharp accelerations) is the
        // latest. So the track screen first shows 20/60 = 0.33 h, and the 50-minute trip later
        // shows 50/60 = 0.83 h with 5 sharp turns.
        Drive.backend(TRIP + "minutes=50&sharpTurnNum=5");
        Drive.backend(TRIP + "minutes=20&sharpSpeedUpNum=4");
        org.robolectric.android.controller.ActivityController<TravelTrackActivity> track =
                org.robolectric.Robolectric.buildActivity(TravelTrackActivity.class, new Intent()).setup();
        waitFor(() -> text(track.get(), R.id.tv_travel_track_rapidacceleration).equals("4"));
        assertEquals("0.33", text(track.get(), R.id.tv_travel_track_drivingtime));
        assertEquals("起步请平缓，减少急加速", text(track.get(), R.id.tv_travel_track_optimizationsuggestionone));

        track.get().findViewById(R.id.tv_travel_track_all).performClick();
        AllTravelActivity all = start(AllTravelActivity.class, nextStarted());
        RecyclerView list = all.findViewById(R.id.xrcy_all_travel);
        waitFor(() -> list.getAdapter().getItemCount() > 3);
        // Scans rows 1 to 3 for the one whose duration ends in 0.83h, which picks out the
        // 50-minute trip whatever order the list is in.
        for (int i = 1; i < 4; i++) {
            android.view.View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.tv_all_travel_duration)).getText().toString().endsWith("0.83h")) { row.performClick(); break; }
        }
        track.newIntent(nextStarted());  // singleTask: the open track screen gets the chosen trip
        waitFor(() -> text(track.get(), R.id.tv_travel_track_fastturn).equals("5"));
        assertEquals("0.83", text(track.get(), R.id.tv_travel_track_drivingtime));
        // This controller is not covered by the @After method, so the test destroys it itself.
        track.pause().stop().destroy();
    }

    @Test
    public void drivingReportsTotalLastWeekAndThisMonthWithAdvice() throws Exception {
        // One trip is placed seven days back with 100 fatigue events, and another, without
        // daysAgo, has 300 dangerous overtakes. This separates the week tab's advice from the
        // month tab's.
        Drive.backend(TRIP + "daysAgo=7&fatigueDrivingNum=100");
        Drive.backend(TRIP + "overtakingDangerouslyNum=300");
        DrivingReportActivity report = start(DrivingReportActivity.class, new Intent());
        waitFor(() -> !text(report, R.id.tv_driving_report_week_optimizationsuggestionone).isEmpty());
        assertEquals("连续驾驶请适时休息，避免疲劳驾驶", text(report, R.id.tv_driving_report_week_optimizationsuggestionone));
        // Checked with >= rather than equality, so any other trip counted in the same week does
        // not break the test.
        assertTrue(Integer.parseInt(text(report, R.id.tv_driving_report_week_fatiguedriving)) >= 100);
        assertTrue(text(report, R.id.tv_driving_report_week_tip).startsWith("本周共"));

        report.findViewById(R.id.rbtn_driving_report_month).performClick();
        waitFor(() -> !text(report, R.id.tv_driving_report_month_optimizationsuggestionone).isEmpty());
        assertEquals("存在危险超车，请保持安全车距", text(report, R.id.tv_driving_report_month_optimizationsuggestionone));
    }

    @Test
    public void bookingNavigationSendsAFoundPlaceToTheCar() throws Exception {
        Drive.location("22.5405", "113.9345");
        BookingNavigationActivity booking = start(BookingNavigationActivity.class, new Intent());
        waitFor(() -> dialog() == null);  // the car's position is in
        booking.findViewById(R.id.cedt_booking_navigation_search).performClick();
        // The request intent is kept because receiveResult needs it to route the search screen's
        // answer back to the booking screen.
        Intent ask = nextStarted();
        SearchAddressActivity search = start(SearchAddressActivity.class, ask);
        RecyclerView found = search.findViewById(R.id.rcy_search_address);
        // Clicking home edit first means the first search sets the home address and the second
        // sets the trip's destination.
        search.findViewById(R.id.img_search_address_homeedit).performClick();  // home first, then the trip
        for (String place : new String[] {"深圳湾", "书城"}) {
            ((TextView) search.findViewById(R.id.cedt_search_address_search)).setText(place);
            search.findViewById(R.id.tv_search_address_search).performClick();
            waitFor(() -> found.getAdapter().getItemCount() > 0);
            found.findViewHolderForAdapterPosition(0).itemView.performClick();
        }
        // The first result for the first search was stored as home, so the home field now shows
        // that result's road.
        assertEquals("滨海大道", ((TextView) search.findViewById(R.id.tv_search_address_homeaddress)).getText().toString());
        // The search screen was started by hand, so its result does not flow back on its own; it
        // is delivered to the booking screen here.
        shadowOf(booking).receiveResult(ask, android.app.Activity.RESULT_OK, shadowOf(search).getResultIntent());
        dialog().findViewById(R.id.tv_booking_navigation_send_continue).performClick();
        waitFor(() -> "预约导航发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // Reads back what the app sent to the car, to check the destination and origin names in
        // the request body.
        String sent = Drive.backend("/stub/navigation");
        assertTrue(sent, sent.contains("\"destinationName\": \"南山书城\"") && sent.contains("\"originName\": \"广东省深圳市南山区科技园\""));
    }

    @Test
    public void aSavedHomeIsOfferedWhileTheCarHasNoPosition() throws Exception {
        Hawk.put(PrefConstant.INSTANCE.getUSER_VIN(), "LNOCAR00000000000");  // no car of the account has it
        BookingNavigationActivity booking = start(BookingNavigationActivity.class, new Intent());
        waitFor(() -> dialog() == null);  // the car's position failed
        // The home address is put into the cache after the screen has started, and a click on home
        // then reads it from there.
        com.engine.sdk.utils.ACache cache = com.engine.sdk.utils.ACache.get(booking);
        cache.put(ACacheConstant.INSTANCE.getHOME_ADDRESS(), "广东省深圳市南山区科技园");
        cache.put(ACacheConstant.INSTANCE.getHOME_NAME(), "家");
        cache.put(ACacheConstant.INSTANCE.getHOME_LATITUDE(), "22.5405");
        cache.put(ACacheConstant.INSTANCE.getHOME_LONGITUDE(), "113.9345");
        booking.findViewById(R.id.tv_booking_navigation_home).performClick();
        // The send dialog still opens even though the car's position failed, because the saved
        // home is enough.
        assertTrue(dialog() instanceof BookingNavigationSendDialog);
    }

    @Test
    public void pointsHistoryListsTheSignInAndTheTotal() throws Exception {
        // This test uses a separate account, so the owner's data does not affect the points.
        MainActivity main = new AccountTest().login("13900000911");
        AccountTest.nickname("13900000911", "积分者");  // the tab shows it once it has loaded the profile
        main.findViewById(R.id.rbtn_main_personal).performClick();
        // The null check comes first because the personal tab's views may not exist yet, and
        // text() would throw on a missing view.
        waitFor(() -> main.findViewById(R.id.tv_personal_name) != null && text(main, R.id.tv_personal_name).equals("积分者"));
        assertEquals("0", text(main, R.id.tv_personal_myscore));
        // Signing in for the day raises the score from 0 to 1.
        main.findViewById(R.id.img_personal_integral).performClick();
        waitFor(() -> text(main, R.id.tv_personal_myscore).equals("1"));
        main.findViewById(R.id.tv_personal_myscore).performClick();
        MyScoreActivity scores = start(MyScoreActivity.class, nextStarted());
        RecyclerView list = scores.findViewById(R.id.rcy_my_scores);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The last row of the list is the sign-in entry, credited +1.
        android.view.View row = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        assertEquals("+1", ((TextView) row.findViewById(R.id.tv_my_scores_publish)).getText().toString());
        assertEquals("签到", ((TextView) row.findViewById(R.id.tv_my_scores_source)).getText().toString());
        assertEquals("1", text(scores, R.id.tv_my_scores_total));
    }
}
