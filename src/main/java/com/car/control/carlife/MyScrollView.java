/*
 * After every scroll change, reports to the listener whether the bottom of the first child has
 * been reached.
 */
package com.car.control.carlife;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener whether a scroll ended at the bottom of its content.
 */
public class MyScrollView extends ScrollView {
	private OnScrollToBottomListener mOnScrollToBottomListener;

	public interface OnScrollToBottomListener {
		void onScrollBottomListener(boolean isBottom);
	}

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
		mOnScrollToBottomListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollToBottomListener != null && getChildCount() > 0) {
			View child = getChildAt(0);
			// Bottom means the scroll offset plus the view height reaches the child's measured
			// height; with a child of 2000 and a view of 800 this is true from t = 1200. The
			// listener hears this on every scroll step, not once per arrival.
			mOnScrollToBottomListener.onScrollBottomListener(t + getHeight() >= child.getMeasuredHeight());
		}
	}
}
