/*
 * Shows a centered hint dialog the first time the feature is used, with two tappable texts. The
 * cbxtip text stores true under WXPICKUP_STEP_IS_FIRST in Hawk before dismissing, while the readed
 * text only dismisses the dialog, so only the former leaves the flag for callers to check. The
 * window is full width with 20dp of horizontal padding, set in onCreate.
 */
package com.mibevel.rearviewmirror.ui.map.widget

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.orhanobut.hawk.Hawk

/**
 * 微信约车-->首次使用提示弹窗
 */
class WXPickupStepDialog : Dialog, View.OnClickListener {


    private val mContext: AppCompatActivity

    constructor(context: AppCompatActivity) : super(context) {
        this.mContext = context
    }

    constructor(context: AppCompatActivity, themeResId: Int) : super(context, themeResId) {
        this.mContext = context
    }

    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        setContentView(R.layout.dialog_wxpickup_step)

        // Both texts share this dialog as their click listener, and onClick tells them apart by
        // view id.
        findViewById<TextView>(R.id.tv_wxpickup_step_readed).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_wxpickup_step_cbxtip).setOnClickListener(this)

        val window = getWindow()
        val wl = window!!.attributes
        wl.gravity = Gravity.CENTER
        wl.width = WindowManager.LayoutParams.MATCH_PARENT
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.decorView.setPadding(DipUtil.dipToPixels(mContext, 20), 0, DipUtil.dipToPixels(mContext, 20), 0)
        window.attributes = wl
    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_wxpickup_step_cbxtip -> {
                // Hawk persists the value across launches, so after this tap the stored flag is
                // true until it is written again.
                Hawk.put(PrefConstant.WXPICKUP_STEP_IS_FIRST, true)
                dismiss()
            }
            R.id.tv_wxpickup_step_readed -> {
                // Closes the dialog without writing the flag, so whatever value is already stored
                // stays unchanged.
                dismiss()
            }
        }
    }
}
