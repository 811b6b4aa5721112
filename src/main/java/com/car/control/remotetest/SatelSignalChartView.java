/*
 * Renders the satellites held by a SatelliteInfoManager as signal bars under a line of counts.
 * requestUpdate takes the manager's list copy, and setSatCount stores the counts. Both end with
 * postInvalidate, so they may run off the UI thread, and onDraw paints whatever was stored last.
 */
package com.car.control.remotetest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Bar chart of satellite signal strength: one bar per satellite (height = SNR, up to 60 dB-Hz),
 * green when used in the fix, grey otherwise, with its PRN below and the GPS/BD counts on top.
 * May be updated from any thread.
 */
public class SatelSignalChartView extends View {
    private static final float MAX_SNR = 60;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only ever replaced, never changed in place, so onDraw can read it without a lock.
     */
    private List<SatelliteInfo> mSatellites = new ArrayList<SatelliteInfo>();
    private int mGpsCount, mBdCount;
    private boolean mFixed;

    public SatelSignalChartView(Context context) {
        super(context);
    }

    public SatelSignalChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void requestUpdate(SatelliteInfoManager manager) {
        mSatellites = manager == null ? new ArrayList<SatelliteInfo>() : manager.getSatelInfoList();
        postInvalidate();
    }

    public void setSatCount(int gps, int bd, boolean fixed) {
        mGpsCount = gps;
        mBdCount = bd;
        mFixed = fixed;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // Example: density 2 and height 200 give text 20, bars from y 30 down to y 174, leaving
        // room above for the counts and below for the PRN labels.
        float text = 10 * density, top = text * 1.5f, bottom = getHeight() - text * 1.3f;
        mPaint.setTextSize(text);
        mPaint.setColor(Color.BLACK);
        canvas.drawText("GPS:" + mGpsCount + "  BD:" + mBdCount + (mFixed ? "  FIX" : ""), 0, text, mPaint);
        // Read once so a concurrent requestUpdate cannot swap the list during the loop.
        List<SatelliteInfo> list = mSatellites;
        if (list.isEmpty()) {
            return;
        }
        // Example: 400 px wide with 8 satellites gives 50 px slots, each bar 35 px wide with 7.5
        // px margins.
        float slot = (float) getWidth() / list.size();
        for (int i = 0; i < list.size(); i++) {
            SatelliteInfo s = list.get(i);
            // SNR is capped at 60, so 30 fills half the bar area and 75 fills all of it.
            float h = Math.min(s.snr, MAX_SNR) / MAX_SNR * (bottom - top);
            mPaint.setColor(s.usedInFix ? Color.GREEN : Color.GRAY);
            canvas.drawRect(i * slot + slot * 0.15f, bottom - h, (i + 1) * slot - slot * 0.15f, bottom, mPaint);
            mPaint.setColor(Color.BLACK);
            // Labels start at 10% of the slot, with their baseline 2 px above the bottom edge.
            canvas.drawText(String.valueOf(s.prn), i * slot + slot * 0.1f, getHeight() - 2, mPaint);
        }
    }
}
