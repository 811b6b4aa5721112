/*
 * Screen that embeds a MonitorView filling the collision_main layout and passes activity lifecycle
 * calls on to it. process builds the view, hands savedInstanceState to onActivityCreate and
 * activates it, then wires the back button and the dismissible tip bar in init. The monitor is
 * torn down at most once, either by the back button or in onDestroy, and mMonitorReleased records
 * that it already happened.
 */
package com.mibevel.rearviewmirror.ui.collisionwarn.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.car.control.monitor.MonitorView;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.base.BaseActivity;
import com.mibevel.rearviewmirror.base.StatusBarUtil;

public class CollisionwarnActivity extends BaseActivity {
    private final static  String TAG="Car_Collisionwarn";
    private RelativeLayout mMaincamerawarn;
    MonitorView monitorView;
    ImageView img_back;
    RelativeLayout tip_main;
    ImageView img_close;
    /**
     * Set once the monitor has been deactivated and destroyed, so onDestroy running after the back
     * button's finish does not repeat the teardown.
     */
    private boolean mMonitorReleased;
    @Override
    protected int loadContentLayout() {
        return R.layout.activity_collision_warn;
    }

    @Override
    protected void process(Bundle savedInstanceState) {
        MonitorView view=new MonitorView(this);
        mMaincamerawarn=(RelativeLayout) findViewById(R.id.collision_main);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mMaincamerawarn.addView(view,lp);
        monitorView=view;
        // The monitor is created and then activated; teardown goes in the reverse direction:
        // setActivate(false), then onActivityDestroy, then onDeactivate.
        monitorView.onActivityCreate(savedInstanceState);
        monitorView.setActivate(true);
        monitorView.setVisibility(View.VISIBLE);
        StatusBarUtil.setColor(this,-1);
        StatusBarUtil.setStatusBarLightMode(this);
        init();
    }

    private void init() {
        img_back=(ImageView)findViewById(R.id.collision_warn_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases the monitor before finishing rather than leaving it to onDestroy.
                monitorView.setActivate(false);
                monitorView.onActivityDestroy();
                monitorView.onDeactivate();
                mMonitorReleased = true;
                finish();
            }
        });
        tip_main=(RelativeLayout)findViewById(R.id.collision_warn_bar_tip);
        img_close=(ImageView)findViewById(R.id.close_tip);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tip_main.setVisibility(View.GONE);
            }
        });
    }
    @Override
    public void onBackPressed() {
        // The monitor gets the back press first; true means it consumed it and the screen stays.
        // Otherwise finish, and onDestroy does the release.
        if (monitorView.onBackPressed()) {
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The null check covers destruction before process has assigned monitorView.
        if (monitorView != null && !mMonitorReleased) {
            monitorView.setActivate(false);
            monitorView.onActivityDestroy();
            monitorView.onDeactivate();
            mMonitorReleased = true;
        }
        super.onDestroy();
    }



}
