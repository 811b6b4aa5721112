package com.car.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A page of CarControlActivity. The host passes its lifecycle, menu, result and back calls on.
 */
public abstract class IPagerView extends FrameLayout {

    private boolean mActive;

    public IPagerView(Context context) {
        super(context);
    }

    public IPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initPageView(View mainView) {
    }

    public String getTitle() {
        return null;
    }

    public void onActivityCreate(Bundle bundle) {
    }

    public void onActivityDestroy() {
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    public void setActivate(boolean active) {
        mActive = active;
        if (active) {
            onActivate();
        } else {
            onDeactivate();
        }
    }

    public boolean isViewActive() {
        return mActive;
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean isSlideEnable(MotionEvent event) {
        return true;
    }

    public void resetActionBar(int resTitle) {
        if (getContext() instanceof Activity) {
            BaseActivity.resetActionBar((Activity) getContext(), resTitle);
        }
    }
}
