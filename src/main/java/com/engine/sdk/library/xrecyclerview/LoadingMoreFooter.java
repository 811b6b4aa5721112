/*
 * Builds the load-more row from a small spinner and a text line. setState shows the spinner with
 * the loading text while loading and the text alone with the no-more message once nothing is left.
 * After a load completes it hides the row, and the row starts hidden.
 */
package com.engine.sdk.library.xrecyclerview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.engine.sdk.library.xrecyclerview.progressindicator.IndicatorView;

/**
 * Last row of the list: a spinner while more is loading, a "no more" line at the end, hidden
 * otherwise.
 */
class LoadingMoreFooter extends LinearLayout {
    static final int STATE_LOADING = 0;
    static final int STATE_COMPLETE = 1;
    static final int STATE_NOMORE = 2;
    private final IndicatorView mProgressBar;
    private final TextView mText;

    LoadingMoreFooter(Context context) {
        super(context);
        float d = context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        // RecyclerView layout params, because this view is used directly as a list row.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int p = (int) (10 * d);
        setPadding(0, p, 0, p);
        mProgressBar = new IndicatorView(context);
        int s = (int) (20 * d);
        addView(mProgressBar, new LayoutParams(s, s));
        mText = new TextView(context);
        mText.setTextColor(Color.GRAY);
        mText.setPadding(p, 0, 0, 0);
        addView(mText);
        setState(STATE_COMPLETE);
    }

    void setState(int state) {
        // The spinner shows only while loading, and the row is hidden only in the complete state.
        mProgressBar.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
        mText.setText(state == STATE_NOMORE ? "没有更多了" : "正在加载...");
        setVisibility(state == STATE_COMPLETE ? GONE : VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured as usual first; the height is then overridden while the row is
        // hidden.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The list still lays out a hidden row, so it takes no height.
        if (getVisibility() == GONE) setMeasuredDimension(getMeasuredWidth(), 0);
    }

}
