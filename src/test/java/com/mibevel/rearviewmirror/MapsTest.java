package com.mibevel.rearviewmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.mibevel.rearviewmirror.constant.PrefConstant;
import com.mibevel.rearviewmirror.ui.map.activity.PickupRecordActivity;
import com.mibevel.rearviewmirror.ui.map.activity.WXPickUpActivity;
import com.mibevel.rearviewmirror.ui.map.activity.WXPickupDetailActivity;
import com.mibevel.rearviewmirror.ui.map.widget.WXPickupContinueDialog;
import com.orhanobut.hawk.Hawk;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screens (WeChat pickup and its history, trips, reports, navigation, points) against the backend stand-in. */
public class MapsTest extends AppTest {
    static final String OWNER = "13800138000";  // seed.json binds the car 860000000000011 to this phone

    @Before
    public void loggedInAsTheCarOwner() throws Exception {
        AccountTest.stub("/stub/version?versionNum=1.4.0");
        new AccountTest().login(OWNER);
    }

    org.robolectric.android.controller.ActivityController<WXPickUpActivity> pickupScreen;

    /** The RxBus is the process's: a pickup screen left open would answer the next test's dialogs too. */
    @org.junit.After
    public void closePickupScreen() {
        if (pickupScreen != null) pickupScreen.pause().stop().destroy();
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts a pickup from far away from the car (the continue dialog), as the user does. */
    WXPickUpActivity startPickup() throws Exception {
        Drive.location("22.6000", "113.9000");
        pickupScreen = org.robolectric.Robolectric.buildActivity(WXPickUpActivity.class, new Intent()).setup();
        WXPickUpActivity pickup = pickupScreen.get();
        waitFor(() -> !text(pickup, R.id.tv_wxpick_up_start).isEmpty());
        pickup.findViewById(R.id.tv_wxpick_up_load).performClick();
        assertTrue(dialog() instanceof WXPickupContinueDialog);
        dialog().findViewById(R.id.tv_wxpickup_continue_continue).performClick();
        waitFor(() -> text(pickup, R.id.tv_wxpick_up_load).equals("取消接人"));
        return pickup;
    }

    @Test
    public void pickupStartsAndIsCancelled() throws Exception {
        WXPickUpActivity pickup = startPickup();
        assertEquals("取消接人", text(pickup, R.id.tv_wxpick_up_load));
        assertTrue(Hawk.get(PrefConstant.INSTANCE.getSAVE_PICKUP_TRACKID(), "").startsWith("PK"));
        pickup.findViewById(R.id.tv_wxpick_up_load).performClick();
        dialog().findViewById(R.id.tv_cancle_pickup_confirm).performClick();
        waitFor(() -> "取消接人成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("发起接人", text(pickup, R.id.tv_wxpick_up_load));
    }

    @Test
    public void pickupHistoryShowsWhereTheFriendWas() throws Exception {
        WXPickUpActivity pickup = startPickup();
        Drive.backend("/stub/friend?latitude=22.5150&longitude=113.9480");
        pickup.findViewById(R.id.tv_wxpick_up_record).performClick();
        PickupRecordActivity records = start(PickupRecordActivity.class, nextStarted());
        RecyclerView list = records.findViewById(R.id.xrcy_pickup_record);
        waitFor(() -> list.getAdapter().getItemCount() > 2);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        WXPickupDetailActivity detail = start(WXPickupDetailActivity.class, nextStarted());
        assertEquals("进行中", text(detail, R.id.tv_wxpickup_detail_status));
        assertEquals("深圳市南山区深圳湾公园附近", text(detail, R.id.tv_wxpickup_detail_end));

        pickup.findViewById(R.id.tv_wxpick_up_load).performClick();
        dialog().findViewById(R.id.tv_cancle_pickup_confirm).performClick();
        waitFor(() -> text(pickup, R.id.tv_wxpick_up_load).equals("发起接人"));
    }
}
