package com.car.control.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.car.cloud.Type;
import com.car.common.util.DateUtils;
import com.mibevel.rearviewmirror.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * List adapter over the caller's list. The list is held by reference, so later changes show only
 * after the adapter is told the data changed.
 */
public class SystemMessageAdpter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Type.MsgInfo> mMsgItemList;

	public SystemMessageAdpter(Context context, List<Type.MsgInfo> msgs) {
		mContext = context;
		mMsgItemList = msgs;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Takes seconds despite the parameter name. It is multiplied by 1000 for Date, so 60 becomes
	 * 60000 ms.
	 */
	public static String getLocalTime(long milliSecond) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		Date date = new Date(milliSecond * 1000);
		return sdf.format(date);
	}

	public static String getLocalTime2(long milliSecond) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		Date date = new Date(milliSecond * 1000);
		return sdf.format(date);
	}

	@Override
	public int getCount() {
		return mMsgItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Type.MsgInfo pi = mMsgItemList.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.system_message_item, null);
		}
		// A reused row carries its holder in the tag, so the view lookups run once per inflated
		// row.
		ViewHolder holder = (ViewHolder)convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.time = (TextView)convertView.findViewById(R.id.system_message_time);
			holder.msg = (TextView)convertView.findViewById(R.id.system_message_msg);
			holder.redPoint = convertView.findViewById(R.id.system_message_redpoint);
			convertView.setTag(holder);
		}

		// Both sides are in seconds. Under 2 minutes one fixed string is shown. Below an hour it
		// shows whole minutes, e.g. 900 s gives "15" plus the suffix. After that it shows today or
		// yesterday with HH:mm, else the full date.
		long postTimeInterval = (System.currentTimeMillis()/1000) - pi.sendTime;
		if (postTimeInterval < 2*60) {
			holder.time.setText(mContext.getString(R.string.post_view_time_inside2));

		} else if (postTimeInterval >= 2*60 && postTimeInterval < 3600) {
			long i = postTimeInterval/60;
			holder.time.setText(i + mContext.getString(R.string.post_view_time_inside60));

		} else if (pi.sendTime > DateUtils.getTodayBeginTimestamp()) {
			holder.time.setText(mContext.getString(R.string.post_view_time_insidetoday) + getLocalTime(pi.sendTime));

		} else if (pi.sendTime > DateUtils.getYesterdayBeginTimestamp()) {
			holder.time.setText(mContext.getString(R.string.post_view_time_insideyesterday) + getLocalTime(pi.sendTime));

		} else {
			holder.time.setText(getLocalTime2(pi.sendTime));
		}
		holder.msg.setText(pi.content);
		// The dot stays while the message still has a notification. Opening the detail page
		// removes it.
		if (CarNotificationManager.instance().isMessageInNotification(pi)) {
			holder.redPoint.setVisibility(View.VISIBLE);

		} else {
			holder.redPoint.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private static class ViewHolder {
		public TextView time;
		public TextView msg;
		public View redPoint;
	}
}
