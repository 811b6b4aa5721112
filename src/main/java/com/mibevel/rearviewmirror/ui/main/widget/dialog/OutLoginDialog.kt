/*
 * Asks the user to confirm logging out. The dialog performs no logout itself. On confirm it closes
 * and posts an RxBus event under COMFIRM_OUTLOGIN for whichever subscriber acts on it. Cancel only
 * closes.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.wtuadn.pressable.PressableTextView
import com.wtuadn.rxbus.RxBus

class OutLoginDialog : Dialog, View.OnClickListener {
    private lateinit var mContext: BaseActivity

    constructor(context: BaseActivity) : super(context) {
        mContext = context
    }

    constructor(context: BaseActivity, themeResId: Int) : super(context, themeResId) {
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_outlogin)

        findViewById<PressableTextView>(R.id.tv_outlogin_cancle).setOnClickListener(this)
        findViewById<PressableTextView>(R.id.tv_outlogin_exit).setOnClickListener(this)

        val window = window!!
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // With the width set to MATCH_PARENT, padding on the decor view leaves a gap of
        // DipUtil.dipToPixels(mContext, 50) between the dialog content and each side of the
        // screen.
        window.decorView.setPadding(DipUtil.dipToPixels(mContext, 50), 0, DipUtil.dipToPixels(mContext, 50), 0)
        window.attributes = lp
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_outlogin_cancle -> dismiss()
            R.id.tv_outlogin_exit -> {
                dismiss()
                // Posted after dismiss(), so the dialog is already closing when subscribers react.
                RxBus.post(RxBusConstant.COMFIRM_OUTLOGIN, "")
            }
        }
    }

}
