/*
 * Shows the message text passed in the "messageContent" extra. It has a back button, and a buy
 * button that opens InsuranceActivity on top of this screen.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.engine.sdk.utils.ActivityUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import kotlinx.android.synthetic.main.activity_message_detail.*
import org.mym.plog.PLog

class MessageDetailActivity : BaseActivity(), View.OnClickListener {
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_message_detail
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)

        img_message_detail_back.setOnClickListener(this)
        btn_message_detail_buy.setOnClickListener(this)

        // Both click paths in MessageCenterActivity put this extra. If it is missing,
        // getStringExtra gives null and the text view shows nothing.
        tv_message_detail_content.text = intent.getStringExtra("messageContent")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_message_detail_back -> {
                finish()
            }
            R.id.btn_message_detail_buy -> {
                ActivityUtils.startActivity(activity, InsuranceActivity::class.java)
            }
        }
    }


}
