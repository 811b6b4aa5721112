/*
 * Adapts a list of AudioFile entries to rows of the music_item layout, showing each name without
 * its extension and marking the row whose absolute path equals the current path. In show-more mode
 * row 0 shows only the browser view, so the entry at position 0 is not displayed.
 */
package com.car.control.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevel.rearviewmirror.R;

import java.util.List;

public class MusicItemAdaper extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<AudioFile> mList;
	private Context mContext;
	private String mCurrent;
	private boolean mShowMore = false;

	public MusicItemAdaper(List<AudioFile> list, Context context) {
		mList = list;
		mContext = context;
		mCurrent = "";
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Matches by exact string equality with each entry's getAbsolutePath(), then refreshes so the
	 * marker moves.
	 */
	public void setCurrent(String path) {
		mCurrent = path;
		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, so the change shows only on the next refresh.
	 */
	public void setShowMore(boolean more) {
		mShowMore = more;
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
		AudioFile file = mList.get(position);

		if(convertView == null){
			convertView = mInflater.inflate(R.layout.music_item, null);
		}
		
		// The ViewHolder is kept in the view's tag so recycled rows skip the findViewById lookups.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.mMusicName = (TextView) convertView.findViewById(R.id.music_name);
			holder.mSelectView = convertView.findViewById(R.id.music_select);
			holder.mMusicBrowser = convertView.findViewById(R.id.music_browser);
			holder.mMusicContainer = convertView.findViewById(R.id.music_container);
			convertView.setTag(holder);
		}

		if(mShowMore && (position == 0)){
			holder.mMusicBrowser.setVisibility(View.VISIBLE);
			holder.mMusicContainer.setVisibility(View.GONE);
			return convertView;
		}
		
		holder.mMusicBrowser.setVisibility(View.GONE);
		holder.mMusicContainer.setVisibility(View.VISIBLE);
		String name = file.getName();
		// Cuts at the last dot, e.g. "road.trip.mp3" shows "road.trip"; with no dot lastIndexOf
		// gives -1, substring throws, and the full name is shown.
		try {
			holder.mMusicName.setText(name.substring(0,
					name.lastIndexOf('.')));
		} catch (Exception e) {
			holder.mMusicName.setText(name);
		}
		boolean select = file.getAbsolutePath().equals(
				mCurrent);
		if (select) {
			holder.mSelectView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the marker's layout space, so unselected rows stay the same width.
			holder.mSelectView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	private class ViewHolder {
		private TextView mMusicName;
		private View mSelectView;
		private View mMusicBrowser;
		private View mMusicContainer;
	}

}
