/*
 * Centered dialog that displays two caller-supplied strings, the week title and the integral text,
 * which are passed to show(week, integral). Its single button only closes it.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.wtuadn.pressable.PressableTextView

class SignDialog : Dialog, View.OnClickListener {

    /**
     * Typed as Context because the second constructor accepts any Context. It is used only for dp
     * conversion.
     */
    private lateinit var mContext: Context

    constructor(context: BaseActivity) : super(context) {
        mContext = context
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sign)

        findViewById<PressableTextView>(R.id.tv_sign_cancle).setOnClickListener(this)

        val window = window!!
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.width = width
        lp.height = height
        window.decorView.setPadding(DipUtil.dipToPixels(mContext, 50), 0, DipUtil.dipToPixels(mContext, 50), 0)
        window.attributes = lp
    }

    fun show(week: String, integral: String){
        // super.show() must come first. The first show runs onCreate, which sets the content view,
        // and only after that can the two TextViews be found. Later calls just overwrite the
        // texts.
        super.show()
        findViewById<TextView>(R.id.tv_sign_title).text = week
        findViewById<TextView>(R.id.tv_sign_integral).text = integral
    }
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_sign_cancle -> dismiss()
        }
    }
}
