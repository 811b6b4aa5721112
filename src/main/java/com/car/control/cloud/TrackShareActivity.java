/*
 * Offers several ways to share one image whose Uri arrives in the launching intent's EXTRA_STREAM
 * extra. onCreate stores that Uri and wires one button per target. It then hides buttons according
 * to the Facebook login state and a build setting. Each share method builds its own intent, or
 * Facebook share content, from the stored Uri, and exceptions from starting a target are only
 * printed.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.car.common.util.FileMediaType;
import com.car.control.BaseActivity;
import com.car.control.Custom;
import com.car.control.share.SendPhotoActivity;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;

public class TrackShareActivity extends BaseActivity {
	private static final String TAG = "CarSvc_TrackShareActivity";

	/**
	 * Image Uri read once in onCreate and reused by every share method.
	 */
	private Uri mIntentUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_share);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.share_trace_title));
		}

		mIntentUri = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		Log.i(TAG, "uri = " + mIntentUri);
		// Without a Uri there is nothing to share, so the activity is asked to close.
		if (mIntentUri == null) {
			Log.e(TAG, "can not get uri");
			finish();
		}

		this.findViewById(R.id.photo_send_carlife).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToCarLife();
			}
		});

		this.findViewById(R.id.photo_send_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWechat();
			}
		});

		this.findViewById(R.id.photo_send_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToPengYouQuan();
			}
		});

		this.findViewById(R.id.photo_send_other).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToOthers();
			}
		});

		this.findViewById(R.id.photo_send_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		this.findViewById(R.id.photo_send_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share2Facebook();
			}
		});

		// The login check hides exactly one of the Facebook and in-app buttons: Facebook users
		// lose the in-app option and everyone else loses Facebook. The following check can also
		// hide the in-app button, so both may end up hidden.
		if (!CloudConfig.curUser().isFBLogin()) {
			this.findViewById(R.id.photo_send_facebook).setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.photo_send_carlife).setVisibility(View.GONE);
		}

		if (!Custom.isTabShowCarlife()) {
			this.findViewById(R.id.photo_send_carlife).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	/**
	 * Hands the Uri to the app's own SendPhotoActivity as an ACTION_SEND with an image MIME type
	 * and a fixed caption, so that screen receives it the same way as a system share.
	 */
	private void shareToCarLife() {
		Intent intent = new Intent(this, SendPhotoActivity.class);
		intent.setType(FileMediaType.getOpenMIMEType(FileMediaType.TYPE_IMAGE));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.carlife_photo_video));
		intent.setAction(Intent.ACTION_SEND);
		Uri u = mIntentUri;
		intent.putExtra(Intent.EXTRA_STREAM, u);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the Uri as the image URL of a single SharePhoto and opens the Facebook SDK share
	 * dialog with it; no result callback is registered.
	 */
	private void share2Facebook() {
		List<SharePhoto> photos = new ArrayList<SharePhoto>();
		SharePhoto photo = new SharePhoto.Builder()
			.setImageUrl(mIntentUri)
			.build();

		photos.add(photo);

		SharePhotoContent content = new SharePhotoContent.Builder()
			.addPhotos(photos)
			.build();

		ShareDialog.show(this, content);
	}

	/**
	 * Names one explicit activity in an external package through ComponentName, so no chooser
	 * resolves the intent. If that package or activity is absent, startActivity throws and the
	 * exception is only printed. The caption goes under both a custom extra key and EXTRA_TEXT.
	 */
	private void shareToWechat() {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		intent.setComponent(comp);
		intent.setType(FileMediaType.getOpenMIMEType(FileMediaType.TYPE_IMAGE));
		intent.putExtra("Kdescription", getString(R.string.carlife_photo_video));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.carlife_photo_video));
		intent.setAction(Intent.ACTION_SEND);
		Uri u = mIntentUri;
		intent.putExtra(Intent.EXTRA_STREAM, u);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as shareToWechat except for the target activity class inside the same package.
	 */
	private void shareToPengYouQuan() {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		intent.setType(FileMediaType.getOpenMIMEType(FileMediaType.TYPE_IMAGE));
		intent.putExtra("Kdescription", getString(R.string.carlife_photo_video));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.carlife_photo_video));
		intent.setAction(Intent.ACTION_SEND);
		Uri u = mIntentUri;
		intent.putExtra(Intent.EXTRA_STREAM, u);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends only the Uri, with no caption, through the system chooser titled with share_flie. Any
	 * installed app that accepts an image ACTION_SEND can take it.
	 */
	private void shareToOthers() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(FileMediaType.getOpenMIMEType(FileMediaType.TYPE_IMAGE));
		intent.setAction(Intent.ACTION_SEND);
		Uri u = mIntentUri;
		intent.putExtra(Intent.EXTRA_STREAM, u);
		try {
			startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_flie)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
