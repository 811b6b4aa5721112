/*
 * Shows a centered two-button confirmation dialog. The continue button publishes
 * CLEAR_SEARCH_ADDRESS with "success" on RxBus and then dismisses, while the cancel button only
 * dismisses. Any clearing is done by whatever subscribes to that event, not by this dialog.
 * onCreate inflates the layout, wires both buttons to onClick and sizes the window.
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
 * Either constructor can be used; the second passes themeResId on to Dialog, and the first leaves
 * Dialog's default theme.
 */
class SearchAddressClearDialog : Dialog, View.OnClickListener {
    private val mContext: BaseActivity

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
        setContentView(R.layout.dialog_search_address_clear)
        findViewById<PressableTextView>(R.id.tv_search_address_clear_cancle).setOnClickListener(this)
        findViewById<PressableTextView>(R.id.tv_search_address_clear_continue).setOnClickListener(this)
        // Full width with side padding from DipUtil.dipToPixels of 50 on the decor view; lp is
        // written back at the end so the window applies the gravity and size.
        val window = window!!
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        val decorView = window.decorView
        val padding = DipUtil.dipToPixels(mContext, 50)
        decorView.setPadding(padding, 0, padding, 0)
        window.attributes = lp
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // A null view or an unlisted id matches no branch, and the dialog stays open.
        when (id) {
            R.id.tv_search_address_clear_cancle -> {
                dismiss()
            }
            R.id.tv_search_address_clear_continue -> {
                // Posted before dismiss, so subscribers receive the request while the dialog is
                // still closing.
                RxBus.post(RxBusConstant.CLEAR_SEARCH_ADDRESS, "success")
                dismiss()
            }
        }
    }
}
