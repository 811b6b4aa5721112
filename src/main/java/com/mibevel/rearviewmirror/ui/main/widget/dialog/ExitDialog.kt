/*
 * Shows a centered exit confirmation over a BaseActivity. onCreate inflates the layout, makes this
 * dialog the click listener for both buttons and sizes the window. onClick either just closes the
 * dialog, or closes it and then finishes the host activity.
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
import com.wtuadn.pressable.PressableTextView

//退出dialog
class ExitDialog : Dialog, View.OnClickListener {

    /**
     * Kept so that onClick can finish the activity that owns the dialog; it is also used for dp
     * conversion.
     */
    private lateinit var mContext: BaseActivity

    constructor(context: BaseActivity) : super(context) {
        mContext = context
    }

    constructor(context: BaseActivity, themeResId: Int) : super(context, themeResId) {
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_exit)

        findViewById<PressableTextView>(R.id.tv_exit_cancle).setOnClickListener(this)
        findViewById<PressableTextView>(R.id.tv_exit_exit).setOnClickListener(this)

        val window = window!!
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.width = width
        lp.height = height
        window.decorView.setPadding(DipUtil.dipToPixels(mContext, 50), 0, DipUtil.dipToPixels(mContext, 50), 0)
        // Writing the attributes back is what makes the window apply the edited gravity and size.
        window.attributes = lp
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_exit_cancle -> dismiss()
            R.id.tv_exit_exit -> {
                // The dialog is dismissed before finish(), so it is no longer showing when the
                // activity is torn down.
                dismiss()
                mContext.finish()
            }
        }
    }
}
