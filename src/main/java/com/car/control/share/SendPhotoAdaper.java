/*
 * Adapts a list of FileInfo entries into image rows. Each row shows the cached thumbnail for the
 * file's full path, or a default bitmap if there is none. getView reuses recycled rows and keeps
 * the ImageView lookup in a ViewHolder stored as the view's tag.
 */
package com.car.control.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.car.common.ThumbnailCacheManager;
import com.car.control.browser.FileInfo;
import com.mibevel.rearviewmirror.R;

import java.util.List;

// BaseAdapter ListView数据加载
public class SendPhotoAdaper extends BaseAdapter {
	private List<FileInfo> mFileInfos = null;// 列表中需要显示的数据
	private Context mContext = null;
	private LayoutInflater mInflater;

	/**
	 * Decoded once in the constructor and shared by every row that has no thumbnail.
	 */
	private Bitmap mIcon_file;

	static class ViewHolder {
		public ImageView f_icon;
	}

	public SendPhotoAdaper(Context mContext, List<FileInfo> list) {
		this.mContext = mContext;
		// Stored without copying, so later changes to the caller's list appear after
		// notifyDataSetChanged.
		mFileInfos = list;
		mInflater = LayoutInflater.from(this.mContext);

		mIcon_file = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_bitmap);
	}

	@Override
	public int getCount() {
		return this.mFileInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position also serves as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FileInfo finfo = mFileInfos.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.send_photo_item, null);
		}

		// A recycled view already carries its holder; only a newly inflated view gets one built
		// here.
		if (null == (holder = (ViewHolder) convertView.getTag())) {
			holder = setholder(convertView);
		}
		String url = finfo.getFullPath();
		String key = url;
		// 显示缩略图，没有缩略图时显示默认图标
		Bitmap bitmap = ThumbnailCacheManager.instance().getThumbnail(url, key, 3);
		if (bitmap != null) {
			holder.f_icon.setImageBitmap(bitmap);
		} else {
			holder.f_icon.setImageBitmap(mIcon_file);
		}
		return convertView;
	}

	private ViewHolder setholder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.f_icon = (ImageView) convertView.findViewById(R.id.send_photo_item_image);
		convertView.setTag(holder);
		return holder;
	}
}
