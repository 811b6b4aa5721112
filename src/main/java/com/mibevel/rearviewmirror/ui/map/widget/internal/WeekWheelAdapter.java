/*
 * Feeds a wheel picker from a list held by reference, reporting its size as the item count.
 */
package com.mibevel.rearviewmirror.ui.map.widget.internal;

import android.content.Context;

import com.engine.sdk.library.wheelview.AbstractWheelTextAdapter;

import java.util.List;

/**
 * Wheel adapter over a list; each item shows its toString().
 */
public class WeekWheelAdapter<T> extends AbstractWheelTextAdapter {
    private final List<T> items;

    public WeekWheelAdapter(Context context, List<T> items) {
        super(context);
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Indexes outside the list give null instead of throwing, but a null element throws when
        // its row is asked for.
        if (index >= 0 && index < items.size()) {
            return items.get(index).toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }
}
