/*
 * Adds pull-to-refresh and load-more to a RecyclerView by wrapping the caller's adapter in
 * WrapAdapter and watching touches and scroll state. Downward moves while the refresh header is
 * attached feed ArrowRefreshHeader.onMove, and on lift releaseAction decides whether
 * LoadingListener.onRefresh runs. When scrolling stops with the last row in view, the footer
 * switches to loading and onLoadMore runs. isLoadingData and isNoMore block further loads until
 * the caller reports back through loadMoreComplete, setNoMore or refreshComplete. Changes to added
 * headers, the footer flag and the inner adapter's data all lead to notifications on the wrapper.
 */
package com.engine.sdk.library.xrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView with pull-to-refresh, load-more at the end and header views. The adapter it shows
 * wraps the caller's one: row 0 is the refresh header, then the added headers, then the items,
 * then the load-more footer when loading more is enabled.
 */
public class XRecyclerView extends RecyclerView {
    /**
     * View types kept for the wrapper's own rows; onCreateViewHolder checks these first, so an
     * inner adapter type with one of these values would get a header or footer row.
     */
    private static final int TYPE_REFRESH_HEADER = 10000;
    private static final int TYPE_FOOTER = 10001;
    /**
     * An added header at wrapper position p (1 or more) gets type HEADER_INIT_INDEX + p - 1.
     */
    private static final int HEADER_INIT_INDEX = 10002;
    /**
     * Finger distance is divided by this, so the header opens at a third of the finger's travel.
     */
    private static final float DRAG_RATE = 3;

    private final ArrowRefreshHeader mRefreshHeader;
    private final LoadingMoreFooter mFootView;
    private final List<View> mHeaderViews = new ArrayList<>();
    private WrapAdapter mWrapAdapter;
    private LoadingListener mLoadingListener;
    private boolean isLoadingData;
    private boolean isNoMore;
    private boolean loadingMoreEnabled = true;
    /**
     * -1 means no position is tracked; it is reset when a gesture ends.
     */
    private float mLastY = -1;
    private int refreshProgressStyle;
    private int loadingMoreProgressStyle;

    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            // A full change makes the wrapper read headers, items and footer again.
            if (mWrapAdapter != null) mWrapAdapter.notifyDataSetChanged();
        }

        // Item notifications are passed on with the positions the inner adapter gave.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            mWrapAdapter.notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            mWrapAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            mWrapAdapter.notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            mWrapAdapter.notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            mWrapAdapter.notifyItemMoved(fromPosition, toPosition);
        }
    };

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Header and footer are created once and reused as the wrapper's rows for every adapter.
        mRefreshHeader = new ArrowRefreshHeader(context);
        mFootView = new LoadingMoreFooter(context);
    }

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    /** The spinner style number is kept; every style is drawn with the same indicator. */
    public void setRefreshProgressStyle(int style) {
        refreshProgressStyle = style;
    }

    public void setLoadingMoreProgressStyle(int style) {
        loadingMoreProgressStyle = style;
    }

    public void setArrowImageView(int resId) {
        mRefreshHeader.setArrowImageResource(resId);
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
        // A new header shifts every later position, so the whole wrapper is refreshed.
        if (mWrapAdapter != null) mWrapAdapter.notifyDataSetChanged();
    }

    public boolean isLoadingMoreEnabled() {
        return loadingMoreEnabled;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
        // Disabling hides the footer, and the refresh drops the footer row from the count.
        if (!enabled) mFootView.setState(LoadingMoreFooter.STATE_COMPLETE);
        if (mWrapAdapter != null) mWrapAdapter.notifyDataSetChanged();
    }

    public void setNoMore(boolean noMore) {
        // Clears the loading flag so the next idle scroll at the end may call onLoadMore again,
        // unless noMore is true.
        isLoadingData = false;
        isNoMore = noMore;
        mFootView.setState(noMore ? LoadingMoreFooter.STATE_NOMORE : LoadingMoreFooter.STATE_COMPLETE);
    }

    public void loadMoreComplete() {
        isLoadingData = false;
        mFootView.setState(LoadingMoreFooter.STATE_COMPLETE);
    }

    /** Shows the refreshing header and asks the listener to refresh. */
    public void refresh() {
        if (mLoadingListener != null) {
            // Opens the header to its refreshing height before the listener starts loading.
            mRefreshHeader.setState(BaseRefreshHeader.STATE_REFRESHING);
            mLoadingListener.onRefresh();
        }
    }

    /** Ends a refresh or a load-more; the list may load more again. */
    public void refreshComplete() {
        mRefreshHeader.refreshComplete();
        setNoMore(false);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the previous inner adapter to the new one, so only the shown
        // adapter forwards changes.
        if (mWrapAdapter != null) mWrapAdapter.adapter.unregisterAdapterDataObserver(mDataObserver);
        mWrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(mWrapAdapter);
        if (adapter != null) adapter.registerAdapterDataObserver(mDataObserver);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        LayoutManager layoutManager = getLayoutManager();
        // Load-more is checked only once scrolling comes to rest, and only with a
        // LinearLayoutManager, which can report the last visible position.
        if (state != SCROLL_STATE_IDLE || mLoadingListener == null || isLoadingData || !loadingMoreEnabled
                || !(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // Loads when the last row is visible, the list holds more rows than are on screen (so a
        // short list never loads by itself), more data may exist and no refresh runs; 30 rows, 8
        // children and last visible 29 start a load.
        if (layoutManager.getChildCount() > 0 && lastVisible >= layoutManager.getItemCount() - 1
                && layoutManager.getItemCount() > layoutManager.getChildCount() && !isNoMore
                && mRefreshHeader.getState() < BaseRefreshHeader.STATE_REFRESHING) {
            isLoadingData = true;
            mFootView.setState(LoadingMoreFooter.STATE_LOADING);
            mLoadingListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Starts tracking from the first event seen when no position is stored.
        if (mLastY == -1) mLastY = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are not affected by this view's own position on screen.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // A 90px finger move adds 30px to the header height.
                if (isOnTop() && mLoadingListener != null) {
                    mRefreshHeader.onMove(deltaY / DRAG_RATE);
                    if (mRefreshHeader.getVisibleHeight() > 0 && mRefreshHeader.getState() < BaseRefreshHeader.STATE_REFRESHING) {
                        // Returning false without calling super keeps the list from scrolling on
                        // this move, so the pull only opens the header.
                        return false;
                    }
                }
                break;
            // Up, cancel and any other action end the gesture: tracking resets, and releaseAction
            // either starts a refresh, calling the listener, or animates the header closed.
            default:
                mLastY = -1;
                if (isOnTop() && mLoadingListener != null && mRefreshHeader.releaseAction()) {
                    mLoadingListener.onRefresh();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnTop() {
        // The refresh header counts as at the top while its row view has a parent, that is while
        // the list has it laid out.
        return mRefreshHeader.getParent() != null;
    }

    private class WrapAdapter extends Adapter<ViewHolder> {
        final Adapter adapter;

        WrapAdapter(Adapter adapter) {
            this.adapter = adapter;
        }

        private int headersCount() {
            // The +1 counts the refresh header at position 0.
            return mHeaderViews.size() + 1;
        }

        private boolean isFooter(int position) {
            // The footer is the last position only while loading more is enabled.
            return loadingMoreEnabled && position == getItemCount() - 1;
        }

        @Override
        public int getItemCount() {
            // With 2 added headers, 10 items and loading on there are 1 + 2 + 10 + 1 = 14 rows,
            // with items at positions 3 to 12 and the footer at 13.
            return headersCount() + adapter.getItemCount() + (loadingMoreEnabled ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return TYPE_REFRESH_HEADER;
            // Position 1 maps to HEADER_INIT_INDEX, position 2 to one more, and so on, so the type
            // itself says which header view to use.
            if (position < headersCount()) return HEADER_INIT_INDEX + position - 1;
            if (isFooter(position)) return TYPE_FOOTER;
            // The inner adapter is asked with its own position, so wrapper position 3 in the
            // example above becomes 0.
            return adapter.getItemViewType(position - headersCount());
        }

        @Override
        public long getItemId(int position) {
            int adjPosition = position - headersCount();
            if (adjPosition >= 0 && adjPosition < adapter.getItemCount()) return adapter.getItemId(adjPosition);
            // Header and footer rows report -1, the value RecyclerView uses for no id.
            return -1;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) return new SimpleViewHolder(mRefreshHeader);
            if (viewType == TYPE_FOOTER) return new SimpleViewHolder(mFootView);
            // Reverses the header type encoding into an index into mHeaderViews.
            if (viewType >= HEADER_INIT_INDEX && viewType < HEADER_INIT_INDEX + mHeaderViews.size()) {
                return new SimpleViewHolder(mHeaderViews.get(viewType - HEADER_INIT_INDEX));
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int adjPosition = position - headersCount();
            // Header and footer rows need no binding, because their views are set up directly.
            if (adjPosition >= 0 && adjPosition < adapter.getItemCount()) {
                adapter.onBindViewHolder(holder, adjPosition);
            }
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Only holders created by the inner adapter are passed back to it.
            if (!(holder instanceof SimpleViewHolder)) adapter.onViewRecycled(holder);
        }
    }

    private static class SimpleViewHolder extends ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
            // Marked non-recyclable so these shared single views stay out of the recycled pool and
            // are not handed to another position.
            setIsRecyclable(false);
        }
    }
}
