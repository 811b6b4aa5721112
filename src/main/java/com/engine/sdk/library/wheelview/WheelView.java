/*
 * Draws a vertical picker from an adapter's item views and keeps the current item centred between
 * two lines. rebuildItems copies every item view from the adapter into items whenever the adapter
 * is set, reports a change, or setCurrentItem moves the current item. onMeasure and onDraw both
 * measure those views to fix itemHeight, and onDraw places each nearby item by its distance from
 * the current one plus scrollingOffset. onTouchEvent adds drag distance to scrollingOffset, and
 * scrollBy turns whole item heights into current-item steps. Scroll listeners hear one start and
 * one finish for each drag or tap that moves the wheel.
 */
package com.engine.sdk.library.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: shows a few items of its adapter around the current item, which sits in
 * the middle between two lines. Dragging moves the current item one step per item height;
 * tapping an item makes it current.
 */
public class WheelView extends View {
    private static final int DEF_VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = DEF_VISIBLE_ITEMS;
    /**
     * Height of one row in pixels, set by measureItems to the tallest item or a 40dp fallback; the
     * scrolling, tap and drawing maths all divide or multiply by it.
     */
    private int itemHeight;
    /**
     * Pixels the rows are shifted from rest during a drag, positive meaning down; scrollBy keeps
     * it under one row and it is zeroed when the current item changes or the finger lifts.
     */
    private int scrollingOffset;
    /**
     * True from the moment a drag passes touchSlop, or a tap moves the wheel, until the finger
     * lifts, so each gesture gives at most one started and one finished call.
     */
    private boolean isScrollingPerformed;
    /**
     * Y of the previous handled move; only the distance since then is added to the offset.
     */
    private float lastTouchY;
    /**
     * Y where the finger went down, used only for the touch-slop test.
     */
    private float downY;
    private final int touchSlop;
    /**
     * Not added to the view tree here; it is only passed to the adapter as the parent argument of
     * getItem.
     */
    private final LinearLayout itemsParent;
    /**
     * One entry per adapter position, with list index equal to position; a null view from the
     * adapter is kept and skipped when measuring and drawing.
     */
    private final List<View> items = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    /**
     * Registered on the current adapter, so any change or invalidation fetches all item views
     * again.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }

        @Override
        public void onInvalidated() {
            rebuildItems();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A move must go further than this from the down point before it counts as a drag, so
        // small jitters during a tap do not scroll.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        itemsParent = new LinearLayout(context);
        itemsParent.setOrientation(LinearLayout.VERTICAL);
        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    /**
     * The observer moves from the old adapter to the new one, so only the shown adapter can
     * trigger rebuilds.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) viewAdapter.unregisterDataSetObserver(dataObserver);
        viewAdapter = adapter;
        if (viewAdapter != null) viewAdapter.registerDataSetObserver(dataObserver);
        rebuildItems();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        // Only a new measure is needed, because onMeasure asks for itemHeight times visibleItems.
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // Clamps into the adapter's range and does nothing with no items; with 10 items, 12
        // becomes 9 and -3 becomes 0.
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (count == 0) return;
        index = Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            scrollingOffset = 0;
            // Iterates over a copy, so a listener may add or remove listeners during the callback
            // without a ConcurrentModificationException.
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
            rebuildItems();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    /** Asks the adapter again for every item view, reusing the views it gave before. */
    private void rebuildItems() {
        // The view previously held at each position is offered back to the adapter, then the list
        // is trimmed; going from 8 to 5 items reuses views 0-4 and drops 5-7.
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        for (int i = 0; i < count; i++) {
            View cached = i < items.size() ? items.get(i) : null;
            View view = viewAdapter.getItem(i, cached, itemsParent);
            if (i < items.size()) items.set(i, view);
            else items.add(view);
        }
        while (items.size() > count) items.remove(items.size() - 1);
        // Item sizes may have changed, so both a new measure and a redraw are requested.
        requestLayout();
        invalidate();
    }

    /**
     * Measures each item at the given exact width, or unconstrained when width is 0, with
     * unlimited height; it stores the tallest height in itemHeight and returns the widest width.
     */
    private int measureItems(int width) {
        int height = 0;
        int widthSpec = MeasureSpec.makeMeasureSpec(width, width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        for (View item : items) {
            if (item == null) continue;
            item.measure(widthSpec, heightSpec);
            height = Math.max(height, item.getMeasuredHeight());
            maxWidth = Math.max(maxWidth, item.getMeasuredWidth());
        }
        // With no items, or only zero-height ones, a 40dp row keeps itemHeight above zero for the
        // divisions in touch handling.
        if (height == 0) height = (int) (40 * getResources().getDisplayMetrics().density);
        itemHeight = height;
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = measureItems(widthMode == MeasureSpec.EXACTLY ? widthSize : 0);
        // Width is the given size when EXACTLY, the widest item capped by the limit when AT_MOST,
        // otherwise the widest item; items are measured at a fixed width only in the EXACTLY case.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : widthMode == MeasureSpec.AT_MOST ? Math.min(widthSize, contentWidth) : contentWidth;
        // Asks for visibleItems rows, so 5 rows of 40px request 200px, which resolveSize may cut
        // to the parent's limit.
        int height = resolveSize(itemHeight * visibleItems, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        if (items.isEmpty() || width == 0) return;
        // Measured again at the real width, because the measure pass may have used an
        // unconstrained width; itemHeight is taken from this pass.
        measureItems(width);
        int center = getHeight() / 2;
        // One more item than fits is drawn on each side so a row sliding in during a drag is
        // already there; with 5 visible items, current-3 to current+3 are drawn.
        int half = visibleItems / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= items.size() || items.get(i) == null) continue;
            View item = items.get(i);
            item.layout(0, 0, width, itemHeight);
            canvas.save();
            // The item's top goes half a row above centre, moved by whole rows for its distance
            // from the current item and by the drag offset; height 200, row 40, item current+1,
            // offset 10 gives 100-20+40+10 = 130.
            canvas.translate(0, center - itemHeight / 2f + (i - currentItem) * itemHeight + scrollingOffset);
            item.draw(canvas);
            canvas.restore();
        }
        // The two lines mark the resting middle row and do not follow the drag offset.
        float top = center - itemHeight / 2f;
        canvas.drawLine(0, top, width, top, linePaint);
        canvas.drawLine(0, top + itemHeight, width, top + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when ignoring the event, so the gesture stays with this view.
        if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent, such as a scrolling container, from taking over the gesture
                // once vertical moves begin.
                getParent().requestDisallowInterceptTouchEvent(true);
                downY = lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isScrollingPerformed && Math.abs(event.getY() - downY) > touchSlop) {
                    isScrollingPerformed = true;
                    for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) l.onScrollingStarted(this);
                }
                if (isScrollingPerformed) {
                    // The move is cast to whole pixels and added to the offset; scrollBy then
                    // turns full rows of it into item steps.
                    scrollingOffset += (int) (event.getY() - lastTouchY);
                    lastTouchY = event.getY();
                    scrollBy();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isScrollingPerformed && event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap picks the item under the finger.
                    int steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    // Rows from centre to touch point, rounded; height 200, row 40, tap at y 170
                    // gives round(70/40) = 2, so the item two below becomes current, and a tap on
                    // the middle row gives 0 and changes nothing.
                    if (steps != 0) {
                        for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) l.onScrollingStarted(this);
                        setCurrentItem(currentItem + steps);
                        // Marked as scrolling so the block below sends the matching finished call.
                        isScrollingPerformed = true;
                    }
                }
                // Any leftover partial drag is dropped and the wheel snaps back to rest on the
                // current item.
                scrollingOffset = 0;
                invalidate();
                if (isScrollingPerformed) {
                    isScrollingPerformed = false;
                    for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) l.onScrollingFinished(this);
                }
                break;
        }
        return true;
    }

    /** Turns the dragged distance into whole item steps; the remainder stays as offset. */
    private void scrollBy() {
        // Dragging down (positive offset) moves to earlier items; row 40, offset 95, current 5
        // gives steps 2, target 3, rest 15, and since division truncates toward zero, -95 gives
        // steps -2, target 7, rest -15.
        int count = viewAdapter.getItemsCount();
        int steps = scrollingOffset / itemHeight;
        int target = currentItem - steps;
        if (target < 0) {
            target = 0;
        } else if (target > count - 1) {
            target = count - 1;
        }
        int moved = currentItem - target;
        // Only the rows actually moved leave the offset; with current 1 and offset 95 the target
        // clamps to 0, moved is 1 and rest is 55, which the next step then zeroes.
        int rest = scrollingOffset - moved * itemHeight;
        // setCurrentItem clears scrollingOffset when the item changes, so the remainder has to be
        // written back after it.
        setCurrentItem(target);
        // At either end the wheel cannot be dragged past its first or last item.
        scrollingOffset = (target == 0 && rest > 0) || (target == count - 1 && rest < 0) ? 0 : rest;
        invalidate();
    }
}
