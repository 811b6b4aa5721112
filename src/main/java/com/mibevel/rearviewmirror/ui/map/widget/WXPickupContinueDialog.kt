/*
 * Shows a centered confirmation dialog with cancel and continue buttons. Continue posts "success"
 * on the RxBus under WXPICKUP_CONTINUE and then dismisses the dialog, while cancel only dismisses
 * it. The layout, click listeners and window size are set in onCreate, which runs when the dialog
 * is first shown. The window is stretched to full width, and 50dp of horizontal padding on the
 * decor view leaves a visible width of the screen minus 100dp.
 */
package com.mibevel.rearviewmirror.ui.map.widget

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.wtuadn.pressable.PressableTextView
import com.wtuadn.rxbus.RxBus

/**
 * 微信约车--》继续使用-->弹窗
 */
class WXPickupContinueDialog : Dialog, View.OnClickListener {


    /**
     * Nullable because the second constructor accepts a null activity, but onCreate dereferences
     * it with !!, so it must be non-null by the time the dialog is shown.
     */
    private var mContext: BaseActivity?

    constructor(context: BaseActivity) : super(context) {
        this.mContext = context
    }


    constructor(context: BaseActivity?, themeResId: Int) : super(context, themeResId) {
        this.mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wxpickup_continue)


        findViewById<PressableTextView>(R.id.tv_wxpickup_continue_cancle).setOnClickListener(this)
        findViewById<PressableTextView>(R.id.tv_wxpickup_continue_continue).setOnClickListener(this)

        val window = getWindow()
        val wl = window!!.attributes
        wl.gravity = Gravity.CENTER
        wl.width = WindowManager.LayoutParams.MATCH_PARENT
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT
        // dipToPixels converts 50dp using the activity's density. With MATCH_PARENT width, this
        // padding insets the content on both sides.
        window.decorView.setPadding(DipUtil.dipToPixels(mContext!!, 50), 0, DipUtil.dipToPixels(mContext!!, 50), 0)
        window.attributes = wl
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_wxpickup_continue_cancle -> {
                dismiss()
            }
            R.id.tv_wxpickup_continue_continue -> {
                // The event is posted before dismiss(), so subscribers react while the dialog is
                // still closing.
                RxBus.post(RxBusConstant.WXPICKUP_CONTINUE, "success")
                dismiss()
            }
        }
    }
}
