package com.car.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping a listener can refuse, so a page can keep its own gestures.
 */
public class CarViewPager extends ViewPager {

    public interface OnSlideEnableListener {
        boolean allowSlideScreen(MotionEvent event);
    }

    private OnSlideEnableListener mListener;

    public CarViewPager(Context context) {
        super(context);
    }

    public CarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSlideEnableListener(OnSlideEnableListener l) {
        mListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mListener != null && !mListener.allowSlideScreen(ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mListener != null && !mListener.allowSlideScreen(ev)) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
