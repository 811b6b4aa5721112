/*
 * Shows a centered tip dialog with a single OK button that only dismisses it. It posts no event,
 * so closing it informs nothing else. onCreate inflates the layout, attaches the button to onClick
 * and resizes the window the same way as the neighbouring dialogs.
 */
package com.mibevel.rearviewmirror.ui.map.widget

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity

/**
 * @Description: 获取亲友定位提示弹框
 */
class GetfriendlocationTipDialog : Dialog, View.OnClickListener{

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
        setContentView(R.layout.dialog_getfriendlocation_tip)
        findViewById<Button>(R.id.btn_getfriendlocation_tip_ok).setOnClickListener(this)
        // Full width and wrap-content height, with side padding from DipUtil.dipToPixels of 50;
        // assigning lp back at the end applies the gravity and size.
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
        // A null view gives a null id, which matches no branch.
        when (v?.id) {
            R.id.btn_getfriendlocation_tip_ok -> {
                dismiss()
            }
        }
    }

}
