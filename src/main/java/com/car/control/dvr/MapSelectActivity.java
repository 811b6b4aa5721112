/*
 * Hosts an AppointmentView map and returns a picked point to the calling activity as a result. The
 * activity forwards its resume, pause and destroy steps and its back presses to the view. A
 * selection with both coordinates zero is refused with a toast; otherwise latitude, longitude and
 * name go back under the KEY_ constants with RESULT_OK.
 */
package com.car.control.dvr;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.car.control.cloud.AppointmentView;
import com.mibevel.rearviewmirror.R;

public class MapSelectActivity extends BaseActivity {
	public static final String KEY_NAME = "key_name";
	public static final String KEY_LONGITUDE = "key_longitude";
	public static final String KEY_LATITUDE = "key_latitude";
	
	private AppointmentView mAppointmentView;
	private static final String TAG = "CarSvc_MapSelectActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_map_select);
		mAppointmentView = (AppointmentView)findViewById(R.id.map_select_view);
		mAppointmentView.setPointSelectListener(new AppointmentView.PointSelectListener() {
			
			@Override
			public void onPointSelect(String name, double lat, double lon) {
				// An exact (0,0) pair counts as no location, so the picker stays open instead of
				// returning it.
				if(lat == 0 && lon == 0) {
					Toast.makeText(MapSelectActivity.this, R.string.no_location_tip, Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent();
				intent.putExtra(KEY_LATITUDE, lat);
				intent.putExtra(KEY_LONGITUDE, lon);
				intent.putExtra(KEY_NAME, name);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.title_select_point));
		}
	}
	
	@Override
	public void onBackPressed() {
		// The view gets the first chance to handle back; the activity closes only when the view
		// returns false.
		if (!mAppointmentView.onBackPressed())
            super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mAppointmentView.onActivate();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mAppointmentView.onDeactivate();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAppointmentView.setPointSelectListener(null);
		mAppointmentView.onActivityDestroy();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, so any item other than home is consumed with no action.
		return true;
	}
}
