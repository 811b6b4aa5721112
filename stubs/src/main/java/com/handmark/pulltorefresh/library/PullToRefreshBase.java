// Stand-in for the handmark PullToRefresh library (not served): only the members this app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout holding a header label above the refreshable view. Dragging down while the
 * view is at its start shows the header; releasing beyond the threshold calls
 * onPullDownToRefresh and keeps "Refreshing..." until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * There are only two modes here, so a pull from the end never happens and onPullUpToRefresh is
	 * never called; the handmark library also has end, both-ends and manual modes.
	 */
	public enum Mode { DISABLED, PULL_FROM_START }

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final TextView mHeader;
	private final T mRefreshableView;
	private final int mTouchSlop;
	private final int mThreshold;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mListener;
	private CharSequence mLastUpdated;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (64 * context.getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, mThreshold / 4, 0, mThreshold / 4);
		mHeader.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its very start, so a drag down means a pull. */
	protected abstract boolean isReadyForPullStart();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	/**
	 * includeEnd is ignored: the label is kept only for the start header, because this stub has no
	 * footer, while the library applies it to the footer layout too.
	 */
	public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, boolean includeEnd) {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				if (includeStart) mLastUpdated = label;
			}
		};
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	private void showHeader(String state) {
		mHeader.setText(mLastUpdated == null ? state : state + "\n" + mLastUpdated);
		mHeader.setVisibility(VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED || mRefreshing) return false;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mPulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (ev.getY() - mDownY > mTouchSlop && isReadyForPullStart()) mPulling = true;
				break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling) return super.onTouchEvent(ev);
		float dy = ev.getY() - mDownY;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				showHeader(dy > mThreshold ? "Release to refresh" : "Pull to refresh");
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mPulling = false;
				if (dy > mThreshold && ev.getAction() == MotionEvent.ACTION_UP) {
					mRefreshing = true;
					showHeader("Refreshing...");
					if (mListener != null) mListener.onPullDownToRefresh(this);
				} else {
					mHeader.setVisibility(GONE);
				}
				break;
		}
		return true;
	}
}
