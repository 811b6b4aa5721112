/*
 * Bottom sheet for choosing a payment method. onCreate pins a full-width, content-high window to
 * the bottom of the screen. Each choice is reported through RxBus under the PAY_SELECT key rather
 * than through a callback, so the screen that shows this dialog has to subscribe to that key.
 * Cancel closes without posting anything.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.wtuadn.rxbus.RxBus

class SelectPayDialog : Dialog, View.OnClickListener {
    private lateinit var mContext: BaseActivity

    constructor(context: BaseActivity) : super(context) {
        mContext = context
    }

    constructor(context: BaseActivity, themeResId: Int) : super(context, themeResId) {
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_pay)

        findViewById<TextView>(R.id.tv_select_pay_wechat).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_select_pay_alipay).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_select_pay_cancle).setOnClickListener(this)

        val window = window!!
        val lp = window.attributes
        lp.gravity = Gravity.BOTTOM
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = lp
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_select_pay_cancle -> dismiss()
            R.id.tv_select_pay_wechat -> {
                // The payload is a string code: "1" for the WeChat button and "2" for the Alipay
                // button. Both buttons post under the same key, so this code is the only thing
                // that tells them apart.
                RxBus.post(RxBusConstant.PAY_SELECT, "1")
                dismiss()
            }
            R.id.tv_select_pay_alipay -> {
                RxBus.post(RxBusConstant.PAY_SELECT, "2")
                dismiss()
            }
        }
    }
}
