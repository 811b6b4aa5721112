/*
 * Draws a circular countdown badge: a filled disc with a red ring whose arc shrinks as the time
 * given to startCountTime runs out. Timing uses the wall clock. Each onDraw compares the current
 * time with the recorded start, reports the time left to the listener and requests another frame.
 * When time is up it reports the end and drops the listener. Clicking ends the countdown early
 * when the attached item's skip field is nonzero.
 */
package com.car.control.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.car.ad.ADItem;

public class ADCountTimeView extends View {

	private static final String TAG = "CarSvc_ADCountTimeView";
	/**
	 * Ring stroke width in dp, converted to pixels once on the first draw.
	 */
	private static final int CIRCLE_WIDTH = 2;

	/**
	 * onADCountTimeEnd fires at most once per listener, because both the timeout path and the
	 * click path set the listener to null right after calling it.
	 */
	public interface ADCountTimeLiserner {
		void onADCountTimeStart();
		void onADCountTimeEnd();
		void onADCountTimeProgress(long leftMillisecond);
	}

	private Paint mPaint;
	private int mCircleWidth = 0;
	private long mStartCountTime = 0;
	private long mTotalTime = 0;
	private ADCountTimeLiserner mADCountTimeLiserner;
	private ADItem mADItem;

	public ADCountTimeView(Context context) {
		super(context);
		initView();
	}

	public ADCountTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ADCountTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public void setADItem(ADItem adItem) {
		mADItem = adItem;
	}

	/**
	 * Restarts the countdown from now. postInvalidate may be called from any thread and triggers
	 * the first onDraw, which then keeps itself going.
	 */
	public void startCountTime(long totalMillisecond, ADCountTimeLiserner liserner) {
		mStartCountTime = System.currentTimeMillis();
		mTotalTime = totalMillisecond;
		mADCountTimeLiserner = liserner;
		if (mADCountTimeLiserner != null)
			mADCountTimeLiserner.onADCountTimeStart();
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (width == 0 || height == 0) {
			return;
		}
		int borderWidth = 2;
		// Leaves a 2px margin, e.g. a 100x80 view gives min(98, 78) / 2 = 39.
		int circleRadius = Math.min(width - borderWidth, height - borderWidth) / 2;

		if (mCircleWidth == 0) {
			mCircleWidth = dip2px(getContext(), CIRCLE_WIDTH);
		}

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xff0f3446);
		canvas.drawCircle(width / 2, height / 2, circleRadius - mCircleWidth, mPaint);
		
		long currentTimeMillis = System.currentTimeMillis();

		// Before startCountTime both times are 0, so this is false and only the disc is drawn.
		if (currentTimeMillis < mStartCountTime + mTotalTime) {
			if (mADCountTimeLiserner != null)
				mADCountTimeLiserner.onADCountTimeProgress(mStartCountTime + mTotalTime - currentTimeMillis);
			// Elapsed time as degrees: with 5000 ms total and 1250 ms elapsed this is 90, so the
			// arc starts at 0 (three o'clock) and sweeps 270 degrees.
			float startDegree = ((float) (currentTimeMillis - mStartCountTime) * 360.0f / (float) mTotalTime);

			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xffff0000);
			// The rect below is inset by half the stroke so the ring's outer edge lies on
			// circleRadius, just outside the disc of radius circleRadius - mCircleWidth.
			mPaint.setStrokeWidth(mCircleWidth);

			// the remaining time is drawn as an arc that shrinks clockwise from the top
			RectF rect = new RectF(width / 2.0f - circleRadius + mCircleWidth / 2.0f, height / 2.0f - circleRadius + mCircleWidth / 2.0f,
					width / 2.0f + circleRadius - mCircleWidth / 2.0f, height / 2.0f + circleRadius - mCircleWidth / 2.0f);
			canvas.drawArc(rect, startDegree - 90.0f, 360.0f - startDegree, false, mPaint);

			// Schedules the next frame, so the view redraws continuously while time remains.
			invalidate();
		} else {
			if (mADCountTimeLiserner != null) {
				mADCountTimeLiserner.onADCountTimeEnd();
			}

			// Clearing the listener keeps later redraws from repeating the end callback.
			mADCountTimeLiserner = null;
		}
	}

	private void initView() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips only when the item allows it and reports the end the same way a timeout
				// does. The ring keeps shrinking on screen until its time actually runs out.
				if (mADItem.skip != 0) {
					if (mADCountTimeLiserner != null)
						mADCountTimeLiserner.onADCountTimeEnd();
					mADCountTimeLiserner = null;
				}
			}
		});
	}

	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, e.g. 2 dp at density 1.5 gives 3.0 + 0.5, truncated to 3.
		return (int) (dpValue * scale + 0.5f);
	}
}
