/*
 * Displays the phone card activation layout with a white, light-mode status bar. The back arrow is
 * the only control given a listener, and it closes the screen.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil

import kotlinx.android.synthetic.main.activity_phonecard_activation.*

import org.mym.plog.PLog

/**
 * 手机卡激活
 */
class PhonecardActivationActivity : BaseActivity(), View.OnClickListener {

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_phonecard_activation
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        img_phonecard_activation_back.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Any click from a view other than the back arrow matches no branch and is ignored.
        when(v?.id){
            R.id.img_phonecard_activation_back ->{
                finish()
            }
        }
    }
}
