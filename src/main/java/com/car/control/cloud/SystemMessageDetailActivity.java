/*
 * Shows one cloud system message. The message id comes from the launching intent, and the message
 * is looked up in cloud storage. Its notification is then removed, and its send time is shown as a
 * relative or absolute label above the content. The activity closes itself when the id is missing
 * or no message is found.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.common.util.DateUtils;
import com.car.control.BaseActivity;
import com.mibevel.rearviewmirror.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemMessageDetailActivity extends BaseActivity {
	public static final String KEY_MSG_ID = "key_msg_id";

	/**
	 * Takes a send time in seconds since the epoch, as the multiply by 1000 shows, since Date
	 * needs milliseconds. It formats hour and minute in the default time zone, and Locale.US keeps
	 * the digits ASCII.
	 */
	public static String getLocalTime(long milliSecond) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		Date date = new Date(milliSecond * 1000);
		return sdf.format(date);
	}

	/**
	 * Same seconds-to-milliseconds conversion as getLocalTime but with the full date, used for
	 * messages older than yesterday.
	 */
	public static String getLocalTime2(long milliSecond) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		Date date = new Date(milliSecond * 1000);
		return sdf.format(date);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message_detail);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.system_message_detail_title));
		}

		// -1 is the default when the extra is absent, so callers must put a real id under
		// KEY_MSG_ID.
		long id = getIntent().getLongExtra(KEY_MSG_ID, -1);
		if (id == -1) {
			finish();
			return;
		}

		Type.MsgInfo mi = null;
		CloudStorage cs = CloudConfig.getCloudStorage();
		if (cs != null) {
			mi = cs.getOneMsg(id);
		}
		if (mi == null) {
			finish();
			return;
		}
		CarNotificationManager.instance().removeMessageNotification(mi);

		TextView time = (TextView)findViewById(R.id.system_message_detail_time);
		TextView msg = (TextView)findViewById(R.id.system_message_detail_msg);

		// Age in seconds, because the current time is divided by 1000 before subtracting sendTime.
		// A future send time gives a negative age and takes the first branch. Example: an age of
		// 150 gives 150/60 = 2 in the minutes branch.
		long postTimeInterval = (System.currentTimeMillis()/1000) - mi.sendTime;
		if (postTimeInterval < 2*60) {
			time.setText(getString(R.string.post_view_time_inside2));

		} else if (postTimeInterval >= 2*60 && postTimeInterval < 3600) {
			long i = postTimeInterval/60;
			time.setText(i + getString(R.string.post_view_time_inside60));

		} else if (mi.sendTime > DateUtils.getTodayBeginTimestamp()) {
			time.setText(getString(R.string.post_view_time_insidetoday) + getLocalTime(mi.sendTime));

		} else if (mi.sendTime > DateUtils.getYesterdayBeginTimestamp()) {
			time.setText(getString(R.string.post_view_time_insideyesterday) + getLocalTime(mi.sendTime));

		} else {
			time.setText(getLocalTime2(mi.sendTime));
		}
		msg.setText(mi.content);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
