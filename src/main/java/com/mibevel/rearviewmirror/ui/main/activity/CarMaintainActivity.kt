/*
 * Static car-maintenance screen whose only behaviour is a white status bar with dark icons and a
 * back button that closes it.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import org.mym.plog.PLog

/**
 * 车况保养
 */
class CarMaintainActivity : BaseActivity(), View.OnClickListener {

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_car_maintain
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this);
        findViewById<ImageView>(R.id.img_car_maintain_back).setOnClickListener(this)
    }

    /**
     * Only the back image is registered with this listener, so that is the only id handled.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_car_maintain_back -> {
                finish()
            }
        }
    }

}
