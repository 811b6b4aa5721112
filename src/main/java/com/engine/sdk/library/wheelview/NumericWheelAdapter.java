/*
 * Turns wheel positions into the decimal text of consecutive integers: index 0 is minValue and
 * each later index adds one, so the item count is maxValue minus minValue plus one.
 */
package com.engine.sdk.library.wheelview;

import android.content.Context;

/**
 * Wheel adapter for the whole numbers minValue..maxValue.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        notifyDataChangedEvent();
    }

    @Override
    public CharSequence getItemText(int index) {
        // Indexes outside the range give null; with minValue 5 and maxValue 9 there are 5 items,
        // index 2 gives "7" and index 5 gives null.
        if (index >= 0 && index < getItemsCount()) {
            return Integer.toString(minValue + index);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }
}
