/*
 * Activity that, when created, only sets the share_view layout as its content and asks for its
 * action bar.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.os.Bundle;

import com.mibevel.rearviewmirror.R;

public class CarShareActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_view);
		this.getActionBar();	
	}	
}
