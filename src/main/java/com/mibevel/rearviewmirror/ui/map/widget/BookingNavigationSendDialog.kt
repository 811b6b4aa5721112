/*
 * Shows a centered confirmation dialog with a name and an address, and on confirmation publishes
 * BOOKING_NAVIGATION_SEND with the string "success" on RxBus before closing. Callers set name and
 * address and then call show. show lets the base class build the view through onCreate on first
 * display, and only afterwards copies both fields into their TextViews. The cancel button only
 * dismisses, so listeners hear nothing unless continue is pressed.
 */
package com.mibevel.rearviewmirror.ui.map.widget

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.wtuadn.pressable.PressableTextView
import com.wtuadn.rxbus.RxBus

/**
 * @Description: 预约导航信息发送弹框
 */
class BookingNavigationSendDialog : Dialog, View.OnClickListener {
    private val mContext: BaseActivity
    /**
     * Read only inside show, so a change made while the dialog is visible appears on the next
     * show; a null value leaves the field blank.
     */
    var name: String? = null
    var address: String? = null

    constructor(context: BaseActivity) : super(context) {
        this.mContext = context
    }

    constructor(context: BaseActivity, themeResId: Int) : super(
        context,
        themeResId
    ) {
        this.mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_booking_navigation_send)
        findViewById<PressableTextView>(R.id.tv_booking_navigation_send_cancle)
            .setOnClickListener(this)
        findViewById<PressableTextView>(R.id.tv_booking_navigation_send_continue)
            .setOnClickListener(this)
        // The window is made full width with the decor view padded by DipUtil.dipToPixels of 35 on
        // each side, which leaves side margins around the card; lp is assigned back at the end so
        // the window applies the gravity and size.
        val window = window!!
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        val decorView = window.decorView
        val padding = DipUtil.dipToPixels(mContext, 35)
        decorView.setPadding(padding, 0, padding, 0)
        window.attributes = lp
    }

    override fun show() {
        // super.show runs onCreate the first time, so the TextViews can only be found after this
        // call.
        super.show()
        val tvName = findViewById<TextView>(R.id.tv_booking_navigation_send_name)
        tvName.text = name
        val tvAddress = findViewById<TextView>(R.id.tv_booking_navigation_send_address)
        tvAddress.text = address
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // A null view gives a null id, and like any unlisted id it matches no branch, so the click
        // is ignored.
        when (id) {
            R.id.tv_booking_navigation_send_cancle -> {
                dismiss()
            }
            R.id.tv_booking_navigation_send_continue -> {
                RxBus.post(RxBusConstant.BOOKING_NAVIGATION_SEND, "success")
                dismiss()
            }
        }
    }
}
