/*
 * Tells RecyclerView's ItemTouchHelper which rows may be dragged or swiped, and in which
 * directions. It passes each move and swipe on to an ItemTouchAdapter that owns the data. A held
 * row is scaled to 0.9 and is restored to full size when the gesture ends, and then the optional
 * OnDragListener is told. Drag starts on long press.
 */
package com.engine.sdk.utils.adapter.wrapper;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * * <pre>
 *     desc   : Recycleview 提供的拖拽回调
 * </pre>
 */
public class ItemTouchCallBack extends ItemTouchHelper.Callback {

    private OnDragListener onDragListener;
    private int getAdapterPositon;

    public interface OnDragListener {
        void onFinishDrag();
    }

    public ItemTouchCallBack setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
        return this;
    }

    public ItemTouchCallBack(ItemTouchAdapter itemTouchAdapter) {

        this.itemTouchAdapter = itemTouchAdapter;
    }

    public ItemTouchAdapter itemTouchAdapter;


    @Override
    public int getMovementFlags(final RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        int swipeFlags = 0;
        int viewType = recyclerView.getAdapter().getItemViewType(viewHolder.getAdapterPosition());
        // 这两种条目类型不能拖拽或滑动
        if (viewType == 1001 || viewType == 1002) {
            dragFlags = 0;
            swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) { //控制四种方向
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT
                    | ItemTouchHelper.RIGHT;
            swipeFlags = 0;
        } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) { //控制两种方向
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int orientation = layoutManager.getOrientation();
            if (orientation == OrientationHelper.HORIZONTAL) {
                //水平方向的不能上下拖拽
                swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else if (orientation == OrientationHelper.VERTICAL) {  //垂直方向的不能左右拖拽
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
        }
        // Any other layout manager keeps both flags at 0, so its rows cannot move.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        int fromPosition = viewHolder.getAdapterPosition();//得到拖动ViewHolder的position
        int toPosition = target.getAdapterPosition();//得到目标ViewHolder的position
        // Only positions are passed on; moving the data and notifying the adapter is left to
        // itemTouchAdapter.
        itemTouchAdapter.onMove(fromPosition, toPosition);
        // Returning true tells ItemTouchHelper the move happened, so it keeps tracking the dragged
        // row over new targets.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        getAdapterPositon = viewHolder.getAdapterPosition();
        // The adapter receives the swiped row's position and has to remove the row itself.
        itemTouchAdapter.onSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // ItemTouchHelper passes a null holder when the state returns to idle, so the scale is
        // applied only while a drag or swipe is active.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            viewHolder.itemView.setScaleX(0.9f);
            viewHolder.itemView.setScaleY(0.9f);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs once the held row is released and its animation ends, so the scale set in
        // onSelectedChanged is undone here.
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setScaleX(1.0f);
        viewHolder.itemView.setScaleY(1.0f);
        if (onDragListener != null) {
            onDragListener.onFinishDrag();
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    public interface ItemTouchAdapter {
        void onMove(int fromPosition, int toPosition);

        void onSwiped(int position);
    }
}
