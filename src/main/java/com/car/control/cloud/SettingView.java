/*
 * Inflates the settings layout into itself and wires four entries. Three of them open an activity
 * through the bind helper, and the upgrade entry asks OnlineUpgradeManager for a version check.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.car.control.util.OnlineUpgradeManager;
import com.mibevel.rearviewmirror.R;

/**
 * Settings page of the cloud tab: about, feedback, share-the-app and upgrade (a check on demand) entries.
 */
public class SettingView extends BaseCloudView {

    public SettingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.setting_view, this);
        bind(R.id.setting_about_entry, AboutActivity.class);
        bind(R.id.setting_suggest_entry, SuggestActivity.class);
        bind(R.id.setting_share_entry, CarShareActivity.class);
        findViewById(R.id.setting_upgrade_entry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OnlineUpgradeManager.instance().checkVersion(true, true);
            }
        });
    }

    /**
     * The activity class is captured per entry, so one helper serves all three entries.
     */
    private void bind(int id, final Class<?> activity) {
        findViewById(id).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext() is read at click time and returns the context the view was built
                // with.
                getContext().startActivity(new Intent(getContext(), activity));
            }
        });
    }
}
