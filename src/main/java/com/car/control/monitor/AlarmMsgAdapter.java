/*
 * Adapts a list of alarm messages for a list view, keeping a parallel mSelected array in which
 * flag i belongs to message i. Every method that mutates the list resizes or realigns that array,
 * and notifyDataSetChanged grows it, keeping existing flags, whenever the list has become longer.
 * Each row shows the sender's nickname from the default shared preferences, the send time, the
 * "text" field of the JSON content, a red dot while the message has a notification, and a checkbox
 * in select mode. removeSelected deletes checked messages from notifications, cloud storage and
 * the list.
 */
package com.car.control.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type.MsgInfo;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.cloud.CloudConfig;
import com.mibevel.rearviewmirror.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmMsgAdapter extends BaseAdapter {
	private List<MsgInfo> mMsgItemList;//告警消息列表
	private boolean[] mSelected;
	private boolean mSelectMode = false;//选择模式
	private LayoutInflater mInflater;
	SharedPreferences mSharedPreferences;

	public AlarmMsgAdapter(Context c, List<MsgInfo> list) {
		mMsgItemList = list;
		mSelected = new boolean[list.size()];
		mInflater = LayoutInflater.from(c);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
	}

	public List<MsgInfo> getList() {
		return mMsgItemList;
	}

	/**
	 * Flags at and after position shift up by one and the new slot is unselected. For example,
	 * [T,F,T] with an insert at 1 becomes [T,F,F,T]. Appending at the old size never reaches the i
	 * == position branch, so the new last slot keeps its default false. No redraw is requested
	 * here.
	 */
	public void add(int position, MsgInfo mi) {
		mMsgItemList.add(position, mi);
		boolean[] bak = mSelected;
		mSelected = new boolean[mMsgItemList.size()];
		for (int i = 0; i < bak.length; i++) {
			if (i < position) {
				mSelected[i] = bak[i];
			} else if (i == position) {
				mSelected[i] = false;
				mSelected[i + 1] = bak[i];
			} else {
				mSelected[i + 1] = bak[i];
			}

		}
	}

	public void updateList(List<MsgInfo> list) {
		mMsgItemList = list;
		// Replacing the list drops every selection.
		mSelected = new boolean[list.size()];
		notifyDataSetChanged();
	}

	public void removeSelected() {
		CloudStorage cs = CloudConfig.getCloudStorage();
		// Iterating from the end means removing index i does not shift the lower indices still to
		// be visited.
		for (int i = mSelected.length - 1; i >= 0; i--) {
			if (mSelected[i]) {
				MsgInfo mi = mMsgItemList.get(i);
				CarNotificationManager.instance().removeMessageNotification(mi);
				// Without cloud storage, the message is removed only locally and from
				// notifications.
				if (cs != null) {
					cs.delOneMsg(mi.dbRowId);
				}
				mMsgItemList.remove(i);
				mSelected[i] = false;
			}
		}
		// Resizes mSelected to the shorter list with every flag false and redraws.
		updateList(mMsgItemList);
	}

	@Override
	public void notifyDataSetChanged() {
		// 数据增加了，或收到新消息
		if (mMsgItemList.size() > mSelected.length) {
			// Flags are copied at the same indices, so appended items start unselected. The array
			// is never shrunk here, so it can be longer than the list. getView guards for the
			// opposite case with its position check.
			boolean[] bak = mSelected;
			mSelected = new boolean[mMsgItemList.size()];
			for (int i = 0; i < bak.length; i++) {
				if (bak[i] == true) {
					mSelected[i] = true;
				}
			}
		}
		super.notifyDataSetChanged();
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
		// The row position doubles as the id, so ids are not stable across inserts or removals.
		return position;
	}

	public boolean isSelectMode() {
		return mSelectMode;
	}

	public void setSelectMode(boolean select) {
		mSelectMode = select;

		notifyDataSetChanged();
	}

	public void setSelect(int position, boolean sel) {
		mSelected[position] = sel;
		notifyDataSetChanged();
	}

	public void toggleSelect(int position) {
		mSelected[position] = !mSelected[position];
		notifyDataSetChanged();
	}

	/**
	 * Returns true for an empty list.
	 */
	public boolean isSelectAll() {
		for (int i = 0; i < mSelected.length; i++) {
			if (mSelected[i] == false) {
				return false;
			}
		}
		return true;
	}

	public void setSelectAll(boolean sel) {
		for (int i = 0; i < mSelected.length; i++) {
			mSelected[i] = sel;
		}
		notifyDataSetChanged();
	}

	@SuppressLint("SimpleDateFormat")
	private String getHumanTime(long sendTime) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// sendTime is in seconds. For example, 1 becomes 1000 ms before formatting in the device's
		// default time zone.
		String formatTimeString = formatter.format(new Date(sendTime * 1000));
		return formatTimeString;
	}

	private class ViewHolder {
		CheckBox mCheckBox;
		TextView mDevModel;
		TextView mAlarmTime;
		TextView mText;
		View redView;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MsgInfo item = mMsgItemList.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.alarm_msg_item, null);
		}
		// The ViewHolder is stored as the recycled view's tag, so the findViewById lookups happen
		// only once per inflated view.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.mCheckBox = (CheckBox) convertView
					.findViewById(R.id.select_box);
			holder.mDevModel = (TextView) convertView
					.findViewById(R.id.devmodel);
			holder.mAlarmTime = (TextView) convertView
					.findViewById(R.id.alarmtime);
			holder.mText = (TextView) convertView.findViewById(R.id.alarmevent);
			holder.redView = convertView.findViewById(R.id.message_redpoint);
			convertView.setTag(holder);
		}

		if(CarNotificationManager.instance().isMessageInNotification(item))
		{
			holder.redView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.redView.setVisibility(View.GONE);	
		}
		String nickName = mSharedPreferences.getString(item.from, null);
		// A missing or empty nickname falls back to the raw sender id.
		if (nickName != null && nickName.length() > 0) {
			holder.mDevModel.setText(nickName);
		} else {
			holder.mDevModel.setText(item.from);
		}

		holder.mAlarmTime.setText(getHumanTime(item.sendTime));
		try {
			JSONObject jso = new JSONObject(item.content);
			// optString yields an empty string when "text" is absent. Content that fails to parse
			// also shows empty text.
			String text = jso.optString("text");
			holder.mText.setText(text);
		} catch (JSONException e) {
			holder.mText.setText("");
			e.printStackTrace();
		}

		if (mSelectMode) {
			boolean checked = false;
			if (position < mSelected.length) {
				checked = mSelected[position];
			}
			holder.mCheckBox.setVisibility(View.VISIBLE);
			holder.mCheckBox.setChecked(checked);
		} else {
			holder.mCheckBox.setVisibility(View.GONE);
		}
		return convertView;
	}
}
