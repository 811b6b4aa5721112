/*
 * Describes one row type: its layout id, which items it matches, and how it binds them.
 */
package com.engine.sdk.utils.adapter.base;

public interface ItemViewDelegate<T> {
    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    void convert(ViewHolder holder, T t, int position);

}
