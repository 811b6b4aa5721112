/*
 * Bottom sheet for choosing sex. It reports the choice through RxBus under MODIFY_SEX, with "1"
 * for the male button and "2" for the female button; the dismiss button only closes. It inflates
 * its own view so that it can measure it and give the window an exact pixel size, with window
 * animations taken from R.style.dialogstyle.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.wtuadn.rxbus.RxBus

class SelectSexDialog : Dialog, View.OnClickListener {

    private lateinit var mContext: BaseActivity

    constructor(context: BaseActivity) : super(context) {
        mContext = context
    }

    constructor(context: BaseActivity, themeResId: Int) : super(context, themeResId) {
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = mContext.layoutInflater
        // Inflating with a null parent drops the root's layout parameters from the XML, so the
        // window size is set explicitly below.
        val view = inflater.inflate(R.layout.dialog_select_sex, null)
        setContentView(view)//自定义布局应该在这里添加，要在dialog.show()的前面
        val dialogWindow = window!!
        dialogWindow.setGravity(Gravity.BOTTOM)//可以设置显示的位置
        dialogWindow.setWindowAnimations(R.style.dialogstyle)//添加动画
        val lp = dialogWindow.attributes//获取对话框当前的参数值
        findViewById<TextView>(R.id.btn_select_sex_male).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_select_sex_female).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_select_sex_dismiss).setOnClickListener(this)
        lp.x = 0//新位置X坐标
        lp.y = -20//新位置Y坐标
        // The window width is the full screen width in pixels, taken from the display metrics.
        lp.width = mContext.resources.displayMetrics.widthPixels//宽度
        // A measure spec of 0 means UNSPECIFIED with no size, so the view reports its natural
        // height, and that height becomes the window height.
        view.measure(0, 0)
        lp.height = view.measuredHeight//高度
        lp.alpha = 9f//透明度
        dialogWindow.attributes = lp
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_select_sex_male -> {
                RxBus.post(RxBusConstant.MODIFY_SEX, "1")
                dismiss()
            }
            R.id.btn_select_sex_female -> {
                RxBus.post(RxBusConstant.MODIFY_SEX, "2")
                dismiss()

            }
            R.id.btn_select_sex_dismiss -> {
                dismiss()
            }
        }
    }
}
