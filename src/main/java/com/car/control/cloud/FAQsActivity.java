/*
 * Shows the fixed help layout under its action-bar title and closes on the Up arrow.
 */
package com.car.control.cloud;

import android.os.Bundle;
import android.view.MenuItem;

import com.car.control.BaseActivity;
import com.mibevel.rearviewmirror.R;

/**
 * Help page for binding a device.
 */
public class FAQsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);
        setActionBarMidtitleAndUpIndicator(this, getString(R.string.title_faqs));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow arrives as android.R.id.home; finishing simply returns to whatever screen
        // opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
