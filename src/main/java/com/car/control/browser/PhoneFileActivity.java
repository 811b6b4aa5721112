/*
 * Hosts a full-screen phone file browser and hands it back presses, menu creation and menu
 * selections. On the first share menu selection, a share panel is built, laid over the content
 * frame, linked to the browser and hidden; back presses the browser consumes hide it again.
 */
package com.car.control.browser;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.car.control.BaseActivity;
import com.car.control.PhoneFilesView;
import com.mibevel.rearviewmirror.R;

public class PhoneFileActivity extends BaseActivity {
	PhoneFilesView mPhoneFilesView = null;
	PhoneShareView mPhoneShareView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPhoneFilesView	= new PhoneFilesView(this);
		
		setContentView(mPhoneFilesView);
		mPhoneFilesView.setBackgroundColor(Color.WHITE);
		mPhoneFilesView.requestPermission();
		
		setActionBarMidtitleAndUpIndicator(this, getString(R.string.tab_phone_file));
	}
	
	@Override
	public void onBackPressed() {
		// True means the browser took the back step itself, so the title is reset and any share
		// panel is hidden; false closes the activity.
		if(mPhoneFilesView.onBackPressed()) {
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.tab_phone_file));
			if(null != mPhoneShareView) mPhoneShareView.setVisibility(View.INVISIBLE);
		} else
			finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mPhoneFilesView.onCreateOptionsMenu(getMenuInflater(), menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		if(item.getItemId() == R.id.phone_file_share) {
			// Built once, so later share selections reuse the same panel; the selection still goes
			// on to the browser below.
			if( null == mPhoneShareView ) {
				mPhoneShareView = new PhoneShareView(this);
				FrameLayout parent_view = (FrameLayout)findViewById(android.R.id.content);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				parent_view.addView( (View)mPhoneShareView, (ViewGroup.LayoutParams) lp);
				mPhoneFilesView.setShareView(mPhoneShareView);
				mPhoneShareView.setVisibility(View.INVISIBLE);
			}
		}

		return mPhoneFilesView.onOptionsItemSelected(item);
	}
}
