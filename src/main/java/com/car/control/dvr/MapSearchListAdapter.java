/*
 * Adapts the caller's suggestion list without copying it, and looks up each row's views again on
 * every bind. The clear-history row is told apart by its type and by a null key and city.
 */
package com.car.control.dvr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.sug.SuggestionResult.SuggestionInfo;
import com.mibevel.rearviewmirror.R;

import java.util.List;

/**
 * Rows of place suggestions: the name and its city/district. A blank MySuggestionInfo shows
 * as the "clear history" row.
 */
public class MapSearchListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<SuggestionInfo> mList;

    public MapSearchListAdapter(Context context, List<SuggestionInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without attaching it, so the row gets the list's layout
            // params.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.map_search_list_item, parent, false);
        }
        TextView key = (TextView) convertView.findViewById(R.id.search_item_key);
        TextView address = (TextView) convertView.findViewById(R.id.search_item_address);
        SuggestionInfo si = mList.get(position);
        // A plain SuggestionInfo with null fields falls to the else branch and shows as an empty
        // place row.
        if (si instanceof MySuggestionInfo && si.key == null && si.city == null) {
            key.setText(R.string.map_search_clear_history);
            address.setVisibility(View.GONE);
        } else {
            key.setText(si.key);
            // City and district are joined with no separator and missing parts are dropped, so X
            // and Y give XY. When both are missing the address line is hidden.
            String place = (si.city != null ? si.city : "") + (si.district != null ? si.district : "");
            address.setText(place);
            address.setVisibility(place.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return convertView;
    }
}
