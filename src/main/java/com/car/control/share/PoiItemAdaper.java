/*
 * Binds PoiInfo entries to recycled poi_item rows. setPoiList swaps the backing list and
 * setCurrent changes the marked name, and both refresh the view. getView marks a row when its name
 * equals mCurrent, so every row sharing that name is marked.
 */
package com.car.control.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.mibevel.rearviewmirror.R;

import java.util.List;

/**
 * Place list for a post: each row shows a POI name and address, and the row whose name was set
 * with setCurrent carries the selected mark.
 */
public class PoiItemAdaper extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<PoiInfo> mList;
	/**
	 * Starts empty so no row is marked before setCurrent; a row with a null name is never marked.
	 */
	private String mCurrent;

	public PoiItemAdaper(List<PoiInfo> list, Context context) {
		mList = list;
		mCurrent = "";
		mInflater = LayoutInflater.from(context);
	}

	public void setPoiList(List<PoiInfo> list) {
		mList = list;
		notifyDataSetChanged();
	}

	public void setCurrent(String name) {
		mCurrent = name;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list must not be null, since the constructor and setPoiList store it as given.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the ID, so IDs change when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PoiInfo info = mList.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.poi_item, null);
		}

		// The holder is cached in the view's tag so the lookups run once per inflated row.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.poi_name);
			holder.mAddress = (TextView) convertView.findViewById(R.id.poi_address);
			holder.mSelectView = convertView.findViewById(R.id.poi_select);
			convertView.setTag(holder);
		}

		holder.mName.setText(info.name);
		holder.mAddress.setText(info.address);
		if (info.name != null && info.name.equals(mCurrent)) {
			holder.mSelectView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the mark's space, and the reset matters because a recycled row may
			// still show a previous mark.
			holder.mSelectView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	private class ViewHolder {
		private TextView mName;
		private TextView mAddress;
		private View mSelectView;
	}

}
