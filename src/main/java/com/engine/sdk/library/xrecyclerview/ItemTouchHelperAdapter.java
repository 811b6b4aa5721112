package com.engine.sdk.library.xrecyclerview;

/**
 * 实现条目滑动删除和拖动排序
 */
public interface ItemTouchHelperAdapter {

    // called when item gets dragged
    void onItemMove(int fromPosition, int toPosition);

    // called when item gets swiped
    void onItemDismiss(int position);

}
