/*
 * Draws one month as a fixed grid of 42 cells that starts on the Sunday on or before the 1st, so
 * days of the neighbouring months fill the edges in grey. mMonth stays pinned to day 1 and drives
 * both drawing and hit-testing through dateAtCell, and available days are matched as yyyy-MM-dd
 * strings. A long horizontal drag only tells the listener to change month; the caller moves mMonth
 * with clickLeftMonth, clickRightMonth or setCalendarData. A tap sets the down date and updates
 * the single day or range before notifying.
 */
package com.car.control.cloud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Month grid (6 rows of 7 days, Sunday first). Days that have data are drawn in bold colour, the
 * tapped day is circled. A horizontal swipe asks the listener for the next or previous month.
 */
public class CalendarView extends View {

    public interface OnItemClickListener {
        void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);

        void OnNextMonth();

        void OnPreMonth();
    }

    /**
     * A fixed pattern and locale, giving the same key format that setAvailableDay expects.
     */
    private final SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final Calendar mMonth = Calendar.getInstance();
    /**
     * A list, so contains is a linear search, run once per cell on every draw.
     */
    private final List<String> mAvailableDays = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnItemClickListener mListener;
    /**
     * When true, taps build a start and end range instead of a single day.
     */
    private boolean mSelectMore;
    private Date mDownDate;
    private Date mSelectStart;
    private Date mSelectEnd;
    private float mDownX, mDownY;

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Pinned to the 1st so dateAtCell can count back from it.
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void setSelectMore(boolean selectMore) {
        mSelectMore = selectMore;
    }

    public void setCalendarData(Date date) {
        mMonth.setTime(date);
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        invalidate();
    }

    /** "yyyy-M" of the month shown. */
    public String getYearAndmonth() {
        // Calendar's months are zero-based, so MONTH 2 shows as 3, with no zero padding.
        return mMonth.get(Calendar.YEAR) + "-" + (mMonth.get(Calendar.MONTH) + 1);
    }

    public String clickLeftMonth() {
        mMonth.add(Calendar.MONTH, -1);
        invalidate();
        return getYearAndmonth();
    }

    public String clickRightMonth() {
        mMonth.add(Calendar.MONTH, 1);
        invalidate();
        return getYearAndmonth();
    }

    public void clearSelectDay() {
        mDownDate = mSelectStart = mSelectEnd = null;
        invalidate();
    }

    public void clearAvailableDay() {
        mAvailableDays.clear();
        invalidate();
    }

    /** Days as "yyyy-MM-dd". */
    public void setAvailableDay(List<String> days) {
        mAvailableDays.clear();
        mAvailableDays.addAll(days);
        // postInvalidate, unlike the invalidate used elsewhere here, may be called from a
        // background thread.
        postInvalidate();
    }

    public Date getDownDate() {
        return mDownDate;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The height is 6/7 of the width so each cell of the 7 by 6 grid is square: 700 px wide
        // gives 600 px high, with 100 px cells. The height spec is ignored.
        setMeasuredDimension(w, w * 6 / 7);
    }

    private Date dateAtCell(int cell) {
        Calendar c = (Calendar) mMonth.clone();
        // The offset is the cell minus the weekday of the 1st counted from Sunday as 0. If the 1st
        // is a Wednesday (DAY_OF_WEEK 4), cell 0 is 3 days before it and cell 3 is the 1st.
        c.add(Calendar.DAY_OF_MONTH, cell - (mMonth.get(Calendar.DAY_OF_WEEK) - 1));
        return c.getTime();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / 7f, ch = getHeight() / 6f;
        // The down date is compared as a formatted day, so its time of day does not matter.
        String down = mDownDate == null ? null : mDayFormat.format(mDownDate);
        for (int i = 0; i < 42; i++) {
            Date d = dateAtCell(i);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            String day = mDayFormat.format(d);
            float x = (i % 7 + 0.5f) * cw, y = (i / 7 + 0.5f) * ch;
            if (day.equals(down)) {
                mPaint.setColor(0xffffc107);
                // The circle is drawn before the number so the text sits on top of it.
                canvas.drawCircle(x, y, Math.min(cw, ch) / 2 - 2, mPaint);
            }
            boolean inMonth = c.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
            boolean available = mAvailableDays.contains(day);
            // Days outside the month are grey even when they have data, but bold still follows
            // availability alone.
            mPaint.setColor(!inMonth ? Color.LTGRAY : available ? 0xff1e88e5 : Color.DKGRAY);
            mPaint.setFakeBoldText(available);
            // Shifts the baseline by half of ascent plus descent so the digits are centred
            // vertically on y.
            canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mDownX;
            // A swipe needs more than a quarter of the width of horizontal travel, and more
            // horizontal than vertical travel. Left (dx < 0) asks for the next month. The gesture
            // is consumed without changing the shown month or the selection.
            if (Math.abs(dx) > getWidth() / 4f && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                if (mListener != null) {
                    if (dx < 0) mListener.OnNextMonth(); else mListener.OnPreMonth();
                }
                return true;
            }
            // Maps the lift point to a cell: x 250 on a 700 px width gives column 2. The range
            // check drops any column outside 0–6 and any row outside 0–5.
            int col = (int) (event.getX() * 7 / getWidth()), row = (int) (event.getY() * 6 / getHeight());
            if (col < 0 || col > 6 || row < 0 || row > 5) return true;
            mDownDate = dateAtCell(row * 7 + col);
            // A new selection starts when range mode is off, when no start is set yet, or when a
            // range is already complete; in single mode start and end are the same day. The second
            // tap of a range closes it and swaps the ends when it comes before the start, so the
            // start never follows the end.
            if (!mSelectMore || mSelectStart == null || mSelectEnd != null) {
                mSelectStart = mDownDate;
                mSelectEnd = mSelectMore ? null : mDownDate;
            } else if (mDownDate.before(mSelectStart)) {
                mSelectEnd = mSelectStart;
                mSelectStart = mDownDate;
            } else {
                mSelectEnd = mDownDate;
            }
            invalidate();
            if (mListener != null) {
                mListener.OnItemClick(mSelectStart, mSelectEnd, mDownDate);
            }
        }
        return true;
    }
}
