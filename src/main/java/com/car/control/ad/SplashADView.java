/*
 * Composes the splash advertisement from an inflated layout holding the ad image, a skip label and
 * an ADCountTimeView that runs the countdown. setADItem decodes the ad file off the UI thread and
 * hands the bitmap back through a Handler bound to the constructing thread's looper. It also
 * passes the item to the countdown view so that view's click can skip. Clicking the ad reports the
 * click, then either triggers the countdown view's click for the recharge command or opens the ad
 * link in another activity.
 */
package com.car.control.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.ad.ADItem;
import com.car.ad.ADManager;
import com.mibevel.rearviewmirror.R;

public class SplashADView extends RelativeLayout {
	private ADCountTimeView mADCountTimeView;
	private ImageView mADImage;
	private ADItem mADItem;
	private TextView mSkipText;
	/**
	 * Becomes 1 once the ad is clicked and is never reset; getClicked returns it.
	 */
	private int mClicked = 0;
	/**
	 * Bound to the constructor's thread looper, so runnables posted from the decode thread run
	 * where the views can be touched.
	 */
	private Handler mHandler = new Handler();

	public SplashADView(Context context) {
		super(context);
		initView();
	}

	public SplashADView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SplashADView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public void startCountTime(long totalMillisecond, final ADCountTimeView.ADCountTimeLiserner liserner) {
		mADCountTimeView.startCountTime(totalMillisecond, liserner);
	}

	public void setADItem(ADItem adItem) {
		mADItem = adItem;
		// Decoding runs on a new thread, and setADImage posts the result back for display.
		new Thread() {
			public void run() {
				setADImage(0xffffffff, mADItem.adfile);
			};
		}.start();
		mADCountTimeView.setADItem(mADItem);
	}

	public int getClicked() {
		return mClicked;
	}

	public void setSkipText(String skipText) {
		mSkipText.setText(skipText);
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ad_view, this);

		mADCountTimeView = (ADCountTimeView) findViewById(R.id.ad_count_time);
		mADImage = (ImageView) findViewById(R.id.adview_image);
		mSkipText = (TextView) findViewById(R.id.skip_text);

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClicked = 1;
				ADManager.instance().reportAD(mADItem.adid, mClicked);

				// For the recharge command no activity is launched. The command is recorded in
				// ADManager, and the countdown view's click handler ends the countdown if the item
				// is skippable.
				if (mADItem.adlink.contains("adcmd=datacard_recharge")) {
					ADManager.LAST_AD_CMD = "adcmd=datacard_recharge";
					mADCountTimeView.performClick();
				} else {
					Uri uri = Uri.parse(mADItem.adlink);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					// Required because getContext() need not be an Activity. If no app handles the
					// link, the failure is only logged.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						getContext().startActivity(it);
					} catch (ActivityNotFoundException e) {
						Log.e("SplashADView", "no activity for url = " + mADItem.adlink);
					}
				}
			}
		});
	}

	private void setADImage(final int backgroundColor, String file) {
		// decodeFile returns null for a missing or unreadable file, which leaves the image empty.
		final Bitmap bitmap = BitmapFactory.decodeFile(file);
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mADImage.setBackgroundColor(backgroundColor);
				mADImage.setImageBitmap(bitmap);
			}
		});
	}
}
