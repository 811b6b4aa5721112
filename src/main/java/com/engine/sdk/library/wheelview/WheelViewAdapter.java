package com.engine.sdk.library.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The wheel View adapter
 */
public interface WheelViewAdapter {

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter via
     * {@link #registerDataSetObserver}.
     *
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Returns a view for each object in the data set.
     * See {@link android.widget.Adapter#getView(int, View, ViewGroup)}
     * for more details.
     */
    View getItem(int index, View cachedView, ViewGroup parent);

    /**
     * Returns a view that is empty.
     * See {@link android.widget.Adapter#getView(int, View, ViewGroup)}
     * for more details.
     */
    View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * Returns the number of views in data set.
     */
    int getItemsCount();
}
