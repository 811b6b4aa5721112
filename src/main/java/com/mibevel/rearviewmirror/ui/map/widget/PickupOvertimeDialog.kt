/*
 * Shows a centered notice dialog with one OK button, which publishes CANCLE_PICKUP with the string
 * "true" on RxBus and then dismisses the dialog. Unlike the BaseActivity-based dialogs, it accepts
 * any AppCompatActivity, which it uses only for padding. onCreate inflates the layout, wires the
 * button and sizes the window.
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
 * @Description: 预约超时弹窗
 */
class PickupOvertimeDialog : Dialog, View.OnClickListener {
    private val mContext: AppCompatActivity

    constructor(context: AppCompatActivity) : super(context) {
        mContext = context
    }

    constructor(context: AppCompatActivity, themeResId: Int) : super(
        context,
        themeResId
    ) {
        mContext = context
    }

    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        setContentView(R.layout.dialog_pickup_overtime)
        findViewById<PressableTextView>(R.id.tv_pickup_overtime_ok).setOnClickListener(this)
        val mWindom = window!!
        val lp = mWindom.attributes
        lp.gravity = Gravity.CENTER
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        val decorView = mWindom.decorView
        // DipUtil.dipToPixels is called twice with 40, once per side, so the left and right
        // padding match.
        decorView.setPadding(
            DipUtil.dipToPixels(mContext, 40),
            0,
            DipUtil.dipToPixels(mContext, 40),
            0
        )
        // Assigning the modified attributes back is what makes the window apply the centered
        // gravity, the width and the height.
        mWindom.attributes = lp
    }

    override fun onClick(view: View?) {
        // onCreate registers this listener only on the OK button, so any other id does nothing.
        if (view!!.id == R.id.tv_pickup_overtime_ok) {
            RxBus.post(RxBusConstant.CANCLE_PICKUP, "true")
            dismiss()
        }
    }

}
