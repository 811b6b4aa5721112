/*
 * Builds the pull-to-refresh header row, whose layout height is its visible height: a
 * bottom-aligned container with arrow, spinner and status text, starting at height 0. onMove grows
 * or shrinks that height with the finger and switches between the normal and release states at the
 * container's natural height. releaseAction decides whether a refresh starts and animates to that
 * height or to 0, and refreshComplete shows the done state before collapsing. setState sets icons,
 * rotation and text for each state. State numbers are compared by order, so the code relies on
 * normal and release ranking below refreshing.
 */
package com.engine.sdk.library.xrecyclerview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.engine.sdk.library.xrecyclerview.progressindicator.IndicatorView;

/**
 * Pull-down header: an arrow that turns when released past its height, a spinner while
 * refreshing and a status line. Its visible height follows the pull.
 */
class ArrowRefreshHeader extends LinearLayout implements BaseRefreshHeader {
    private final LinearLayout mContainer;
    private final ImageView mArrowImageView;
    private final IndicatorView mProgressBar;
    private final TextView mStatusTextView;
    private int mState = STATE_NORMAL;
    /**
     * Natural height of the container, measured once in the constructor; it is both the pull
     * threshold and the open height while refreshing.
     */
    final int mMeasuredHeight;

    ArrowRefreshHeader(Context context) {
        super(context);
        float d = context.getResources().getDisplayMetrics().density;
        mContainer = new LinearLayout(context);
        mContainer.setGravity(Gravity.CENTER);
        mContainer.setOrientation(HORIZONTAL);
        int p = (int) (10 * d);
        mContainer.setPadding(0, p, 0, p);
        mArrowImageView = new ImageView(context);
        mProgressBar = new IndicatorView(context);
        mProgressBar.setVisibility(GONE);
        int s = (int) (24 * d);
        mContainer.addView(mArrowImageView, new LayoutParams(s, s));
        mContainer.addView(mProgressBar, new LayoutParams(s, s));
        mStatusTextView = new TextView(context);
        mStatusTextView.setTextColor(Color.GRAY);
        mStatusTextView.setPadding(p, 0, 0, 0);
        mContainer.addView(mStatusTextView);
        // Bottom gravity keeps the content against the lower edge, so a partly pulled header shows
        // the lower part of its content next to the list.
        setGravity(Gravity.BOTTOM);
        addView(mContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 hides the header until it is pulled, and these layout params hold the visible
        // height from then on.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        setState(STATE_NORMAL);
        // measure(0, 0) passes UNSPECIFIED specs for both sides, which gives the content's natural
        // size.
        mContainer.measure(0, 0);
        mMeasuredHeight = mContainer.getMeasuredHeight();
    }

    void setArrowImageResource(int resId) {
        mArrowImageView.setImageResource(resId);
    }

    int getState() {
        return mState;
    }

    void setState(int state) {
        // The arrow is hidden while refreshing or done, the spinner shows only while refreshing,
        // and the arrow turns half a turn when a release would refresh.
        mArrowImageView.setVisibility(state == STATE_REFRESHING || state == STATE_DONE ? GONE : VISIBLE);
        mProgressBar.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
        mArrowImageView.setRotation(state == STATE_RELEASE_TO_REFRESH ? 180 : 0);
        switch (state) {
            case STATE_RELEASE_TO_REFRESH:
                mStatusTextView.setText("释放立即刷新");
                break;
            case STATE_REFRESHING:
                mStatusTextView.setText("正在刷新...");
                // Opens the header to its natural height, which also covers a refresh started
                // without any pull.
                smoothScrollTo(mMeasuredHeight);
                break;
            case STATE_DONE:
                mStatusTextView.setText("刷新完成");
                break;
            default:
                mStatusTextView.setText("下拉刷新");
        }
        mState = state;
    }

    int getVisibleHeight() {
        return getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Negative heights are floored to 0, so pushing up past closed just leaves the header
        // closed.
        lp.height = Math.max(0, height);
        setLayoutParams(lp);
    }

    @Override
    public void onMove(float delta) {
        // Acts only when the header is already open or the finger moves down; with natural height
        // 60, visible 50 and delta 15, the height becomes 65 and the state switches to release.
        if (getVisibleHeight() > 0 || delta > 0) {
            setVisibleHeight((int) delta + getVisibleHeight());
            // Refreshing and done states are left alone while the user keeps dragging.
            if (mState <= STATE_RELEASE_TO_REFRESH) {
                setState(getVisibleHeight() > mMeasuredHeight ? STATE_RELEASE_TO_REFRESH : STATE_NORMAL);
            }
        }
    }

    @Override
    public boolean releaseAction() {
        boolean isOnRefresh = false;
        // A refresh starts only when released past the natural height with none already running;
        // the return value tells the caller whether to start loading.
        if (getVisibleHeight() > mMeasuredHeight && mState < STATE_REFRESHING) {
            setState(STATE_REFRESHING);
            isOnRefresh = true;
        }
        // A header pulled only part-way while refreshing stays at its full height.
        smoothScrollTo(mState == STATE_REFRESHING ? mMeasuredHeight : 0);
        return isOnRefresh;
    }

    @Override
    public void refreshComplete() {
        setState(STATE_DONE);
        // The done text stays for 200 ms, then the header collapses over 300 ms and returns to the
        // normal state.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0);
                setState(STATE_NORMAL);
            }
        }, 200);
    }

    private void smoothScrollTo(int destHeight) {
        // Animates the layout height from its current value to the target, one height per
        // animation frame.
        ValueAnimator animator = ValueAnimator.ofInt(getVisibleHeight(), destHeight);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setVisibleHeight((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
