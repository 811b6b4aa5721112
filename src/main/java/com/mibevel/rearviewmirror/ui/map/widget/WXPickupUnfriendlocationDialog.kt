/*
 * Tells the user that the current city has no service through a centered dialog with a single OK
 * button. Tapping OK only dismisses the dialog: nothing is posted on the RxBus or stored, so
 * callers learn nothing from how it closes. The layout, listener and window size are set in
 * onCreate, with full width and 40dp of horizontal padding on the decor view.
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
import com.wtuadn.pressable.PressableTextView

/**
 * 所在的城市不在服务中-》弹窗
 */
class WXPickupUnfriendlocationDialog : Dialog, View.OnClickListener {

    private val mContext: AppCompatActivity

    constructor(context: AppCompatActivity) : super(context) {
        this.mContext = context
    }

    constructor(context: AppCompatActivity, themeResId: Int) : super(context, themeResId) {
        this.mContext = context
    }

    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        setContentView(R.layout.dialog_wxpickup_unfriendlocation)

        findViewById<PressableTextView>(R.id.tv_wxpickup_unfriendlocation_ok).setOnClickListener(this)

        val window = getWindow()
        val wl = window!!.attributes
        wl.gravity = Gravity.CENTER
        wl.width = WindowManager.LayoutParams.MATCH_PARENT
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Because the width is MATCH_PARENT, this 40dp padding on each side, converted with the
        // activity's density, sets the visible width of the dialog.
        window.decorView.setPadding(DipUtil.dipToPixels(mContext, 40), 0, DipUtil.dipToPixels(mContext, 40), 0)
        window.attributes = wl
    }


    override fun onClick(v: View?) {
        // v is asserted non-null because the OK view is the only one this listener is registered
        // on.
        when (v!!.id) {
            R.id.tv_wxpickup_unfriendlocation_ok -> {
                dismiss()
            }
        }
    }
}
