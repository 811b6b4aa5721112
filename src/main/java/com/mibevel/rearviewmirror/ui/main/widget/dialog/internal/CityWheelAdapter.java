/*
 * Supplies a wheel picker with city entries: each index maps to the area name of the CityModel at
 * that position, and setItems swaps the whole list and raises the data-changed event so the wheel
 * redraws.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog.internal;

import android.content.Context;

import com.engine.sdk.library.wheelview.AbstractWheelTextAdapter;
import com.mibevel.rearviewmirror.db.entity.CityModel;

import java.util.List;

public class CityWheelAdapter extends AbstractWheelTextAdapter {
    public List<CityModel> items;

    public void setItems(List<CityModel> items) {
        this.items = items;
        notifyDataChangedEvent();
    }

    public CityWheelAdapter(Context context, List<CityModel> items) {
        super(context);
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        // An index outside the list returns null instead of throwing.
        if (index >= 0 && index < items.size()) {
            CityModel item = items.get(index);
            return item.getAreaName();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }
}
