/*
 * Shows a panel of share targets for files picked in the phone file browser and sends them through
 * ShareUtil. The owning browser must be set with setPhoneFilesView before the panel changes
 * visibility or a button is clicked, since both use it. setShareData stores the file list and MIME
 * type that every share call passes on, and switches which targets appear for video or image.
 * Visibility changes animate this panel and the browser in opposite directions.
 */
package com.car.control.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.car.common.util.FileMediaType;
import com.car.control.Custom;
import com.car.control.PhoneFilesView;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.ShareUtil;
import com.mibevel.rearviewmirror.R;

import java.io.File;
import java.util.ArrayList;

public class PhoneShareView extends RelativeLayout {
	private PhoneFilesView mPhoneFilesView = null;
	
	/**
	 * Holds the all-types MIME string until setShareData replaces it.
	 */
	private String mShareFileMimeType = FileMediaType.getOpenMIMEType(FileMediaType.TYPE_ALL);
	/**
	 * Null until setShareData runs; every share call passes it on unchanged.
	 */
	private ArrayList<File> mShareFileUriList = null;

	public void setShareData(String mimetype, ArrayList<File> uris) {
		mShareFileMimeType = mimetype;
		mShareFileUriList = uris;

		// Video shows the single send target and hides the multi one; the video-upload target is
		// shown only when isFBLogin() is true, and otherwise keeps its current visibility.
		if ( (mimetype.equals(FileMediaType.getOpenMIMEType(FileMediaType.TYPE_VIDEO)))) {
			findViewById(R.id.phoneshare_send_friend).setVisibility(View.VISIBLE);
			findViewById(R.id.phoneshare_send_friends).setVisibility(View.GONE);
			if (CloudConfig.curUser().isFBLogin()) {
				findViewById(R.id.phoneshare_send_youtube).setVisibility(View.VISIBLE);
			}
		} else if ( (mimetype.equals(FileMediaType.getOpenMIMEType(FileMediaType.TYPE_IMAGE)))) {
			findViewById(R.id.phoneshare_send_friend).setVisibility(View.VISIBLE);
			findViewById(R.id.phoneshare_send_friends).setVisibility(View.VISIBLE);
			findViewById(R.id.phoneshare_send_youtube).setVisibility(View.GONE);
		}
	}

	public void shareMultipleMedia2Facebook() {
		// Uses the same path as the generic share, but with a fixed package name instead of null.
		shareToOthers("com.facebook.katana");
	}
	public PhoneShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	public PhoneShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public PhoneShareView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Every constructor ends here: the layout is inflated into this view, then each button gets
	 * its handler. Cancel only disables sharing and steps the browser back.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.phone_share_view, this);
	    
	    findViewById(R.id.phoneshare_send_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPhoneFilesView.enableShare(false);
				mPhoneFilesView.onBackPressed();
			}
		});
	    
	    findViewById(R.id.phoneshare_send_carlife).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other targets, this hides the panel directly and clears the browser's
				// current view instead of stepping back.
				mPhoneFilesView.enableShare(false);
				setVisibility(View.GONE);
				mPhoneFilesView.setCurPhoneFilesView(null);
				shareToCarLife();
			}
		});
	    // Hidden when Custom says so, though its click handler stays attached.
	    if (!Custom.isTabShowCarlife()) {
			findViewById(R.id.phoneshare_send_carlife).setVisibility(View.GONE);
	    }

		// These two targets get handlers and are made visible only when isFBLogin() is true;
		// otherwise they keep the layout's visibility.
		if (CloudConfig.curUser().isFBLogin()) {
			findViewById(R.id.phoneshare_send_facebook).setVisibility(View.VISIBLE);
			findViewById(R.id.phoneshare_send_facebook).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPhoneFilesView.enableShare(false);
					mPhoneFilesView.onBackPressed();
					shareMultipleMedia2Facebook();
				}
			});

			findViewById(R.id.phoneshare_send_youtube).setVisibility(View.VISIBLE);
			findViewById(R.id.phoneshare_send_youtube).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPhoneFilesView.enableShare(false);
					mPhoneFilesView.onBackPressed();
					share2Youtube();
				}
			});
		}

	    findViewById(R.id.phoneshare_send_friend).setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		mPhoneFilesView.enableShare(false);
	    		mPhoneFilesView.onBackPressed();
	    		shareToWechat();
	    	}
	    });
	    
	    findViewById(R.id.phoneshare_send_friends).setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		mPhoneFilesView.enableShare(false);
	    		mPhoneFilesView.onBackPressed();
	    		shareToPengYouQuan();
	    	}
	    });
	    
	    findViewById(R.id.phoneshare_send_other).setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// Here the share call runs before the back step, the reverse of the other targets.
	    		mPhoneFilesView.enableShare(false);
	    		shareToOthers();
	    		mPhoneFilesView.onBackPressed();
	    	}
	    });
	}
	
	public void setPhoneFilesView(PhoneFilesView view) {
		mPhoneFilesView = view;
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Returns early on repeat calls, so an unchanged state replays no animation.
		if(getVisibility()==visibility) return;
		
		// Only VISIBLE takes the enter branch; INVISIBLE and GONE both play the exit animation and
		// bring the browser back in.
		if(visibility == View.VISIBLE) {
			Animation enter = AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_enter);
			setAnimation(enter);
			Animation root_exit = AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_exit);
			mPhoneFilesView.startAnimation(root_exit);
		}
		else {
			Animation exit = AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_exit);
			setAnimation(exit);
			Animation root_enter = AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_enter);
			mPhoneFilesView.startAnimation(root_enter);
		}
		super.setVisibility(visibility);
	}
	
	private void shareToCarLife() {
		ShareUtil.shareFileToCarLife(getContext(), mShareFileUriList, mShareFileMimeType);
	}

	private void shareToWechat() {
		ShareUtil.shareFileToWechat(getContext(), mShareFileUriList, mShareFileMimeType);
	}
	
	private void shareToPengYouQuan() {
		ShareUtil.shareFileToPengYouQuan(getContext(), mShareFileUriList, mShareFileMimeType);
	}
	
	private void shareToOthers() {
		// Passes null as the package name, unlike shareMultipleMedia2Facebook.
		shareToOthers(null);
	}

	private void shareToOthers(String package_name) {
		ShareUtil.shareFileToOthers(getContext(), package_name, mShareFileUriList, mShareFileMimeType);
	}

	private void share2Youtube() {
		ShareUtil.shareFile2Youtube(getContext(), mShareFileUriList, mShareFileMimeType);
	}
}
