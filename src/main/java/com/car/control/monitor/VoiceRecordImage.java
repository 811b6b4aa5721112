/*
 * Button that turns a press-and-hold into recording state events for a listener. A press reports
 * START. Dragging out of bounds reports WANT_TO_CANCEL, and coming back in reports RECORDING. On
 * release, a hold of 1000 ms or less cancels, and a longer one finishes or cancels depending on
 * the current state. reset then returns to NORMAL silently. changeState notifies only when the
 * state actually changes.
 */
package com.car.control.monitor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

public class VoiceRecordImage extends Button {

	public static final int STATE_NORMAL = 1;
	public static final int STATE_RECORD_START = 2;
	public static final int STATE_WANT_TO_CANCEL = 3;
	public static final int STATE_RECORDING = 4;
	public static final int STATE_RECORD_FINISH = 5;
	public static final int STATE_RECORD_CANCEL = 6;

	/**
	 * 当前的状态
	 */
	private int mCurrentState = STATE_NORMAL;

	private boolean mIsRecording = false;

	private static final int DISTANCE_Y_CANCEL = 50;

	private long mDownTime = 0;

	public static final String TAG = "CarAssist_VoiceRecordImage";

	VoiceRecordStateListener mVoiceRecordStateListener;

	public VoiceRecordImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VoiceRecordImage(Context context) {
		this(context, null);
	}

	public void setVoiceRecordState(VoiceRecordStateListener vrs) {
		mVoiceRecordStateListener = vrs;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		Log.d(TAG, "action=" + action);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mDownTime = System.currentTimeMillis();
			mIsRecording = true;
			changeState(STATE_RECORD_START, true);
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no preceding down restarts recording. mDownTime is still 0 then, so the
			// short-press check on release never cancels it.
			if (!mIsRecording) {
				mIsRecording = true;
				changeState(STATE_RECORD_START, true);
				break;
			}

			if (mIsRecording) {
				// 根据x，y的坐标，判断是否想要取消
				if (wantToCancel(x, y)) {
					changeState(STATE_WANT_TO_CANCEL, true);
				} else {
					// The switch to RECORDING is sent only when returning from WANT_TO_CANCEL.
					changeState(STATE_RECORDING, mCurrentState == STATE_WANT_TO_CANCEL);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
	        // reset
			long curTime = System.currentTimeMillis();
			// For example, a release 800 ms after the press is reported as a cancel whatever the
			// state.
			if (curTime - mDownTime <= 1000) {
				// 录音时间太短，取消
				changeState(STATE_RECORD_CANCEL, true);
			} else  if (!mIsRecording) {
				changeState(STATE_RECORD_CANCEL, true);
			} else if (mCurrentState == STATE_RECORDING || mCurrentState == STATE_RECORD_START) {
				changeState(STATE_RECORD_FINISH, true);
			} else if (mCurrentState == STATE_WANT_TO_CANCEL) {
				changeState(STATE_RECORD_CANCEL, true);
			}
			reset();
			break;
		}

		// Returning the superclass result keeps the Button's own press and click handling.
		return super.onTouchEvent(event);
	}

	/**
	 * 恢复状态及标志位
	 */
	public void reset() {
		mIsRecording = false;
		// NORMAL is never reported. Because the state really changes here, the next START will be
		// reported again.
		changeState(STATE_NORMAL, false);
		mDownTime = 0;
	}

	/**
	 * 判断是否想要取消
	 */
	private boolean wantToCancel(int x, int y) {
		if (x < 0 || x > getWidth()) {
			return true;
		}
		// Horizontal bounds are strict, but vertically there is 50 px of slack. With a height of
		// 100, a cancel needs y < -50 or y > 150.
		if (y < -DISTANCE_Y_CANCEL || y > getHeight() + DISTANCE_Y_CANCEL) {
			return true;
		}

		return false;

	}

	private void changeState(int state, boolean sendChangeState) {
		if (mCurrentState != state) {
			mCurrentState = state;
			if (sendChangeState && mVoiceRecordStateListener != null) {
				mVoiceRecordStateListener.onRecordState(mCurrentState);
			}
		}
	}

	public interface VoiceRecordStateListener {
		public void onRecordState(int state);
	}

}
