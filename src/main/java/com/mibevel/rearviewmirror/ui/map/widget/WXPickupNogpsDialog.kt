/*
 * Tells the user that GPS is off through a centered dialog with a single OK button. Tapping OK
 * posts "true" on the RxBus under OPEN_GPS and then dismisses the dialog. The window is full width
 * with 40dp of horizontal padding on the decor view, all set in onCreate.
 */
package com.mibevel.rearviewmirror.ui.map.widget

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.wtuadn.pressable.PressableTextView
import com.wtuadn.rxbus.RxBus

/**
 * GPS未打开-->弹窗
 */
class WXPickupNogpsDialog : Dialog, View.OnClickListener {


    private val mContext: AppCompatActivity

    constructor(context: AppCompatActivity) : super(context) {
        this.mContext = context
    }

    constructor(context: AppCompatActivity, themeResId: Int) : super(context, themeResId) {
        this.mContext = context
    }

    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        setContentView(R.layout.dialog_wxpickup_nogps)

        findViewById<PressableTextView>(R.id.tv_wxpickup_nogps_ok).setOnClickListener(this)

        val window = getWindow()
        val wl = window!!.attributes
        wl.gravity = Gravity.CENTER
        wl.width = WindowManager.LayoutParams.MATCH_PARENT
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.decorView.setPadding(DipUtil.dipToPixels(mContext, 40), 0, DipUtil.dipToPixels(mContext, 40), 0)
        window.attributes = wl
    }


    override fun onClick(v: View?) {
        // v is asserted non-null because this listener is registered only on the OK view, which
        // the framework passes in.
        when (v!!.id) {
            R.id.tv_wxpickup_nogps_ok -> {
                // Subscribers to OPEN_GPS receive the string "true", not a Boolean.
                RxBus.post(RxBusConstant.OPEN_GPS, "true")
                dismiss()
            }
        }
    }
}
