/*
 * Bottom-anchored sheet with two options. The album entry posts ALBUM_SELECT with the value "0" on
 * RxBus and then closes, while cancel only closes. onCreate inflates the layout itself so it can
 * measure the view, then sizes the window to the full screen width and the content's own height.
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

class CameraForHeadDialog : Dialog, View.OnClickListener {

    private var mContext: BaseActivity? = null

    constructor(context: BaseActivity) : super(context) {
        mContext = context
    }

    constructor(context: BaseActivity?, themeResId: Int) : super(context, themeResId) {//传入主题样式文件
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated by hand rather than by layout id so that the same view object can be measured
        // further down.
        val view = mContext!!.layoutInflater.inflate(R.layout.dialog_camera_for_head, null)
        this.setContentView(view)
        val dialogWindow = this.window
        dialogWindow!!.setGravity(Gravity.BOTTOM)
        // Sets the window's enter and exit animations from the dialogstyle resource.
        dialogWindow.setWindowAnimations(R.style.dialogstyle)
        findViewById<TextView>(R.id.tv_camera_for_head_album).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_camera_for_head_cancel).setOnClickListener(this)
        val lp = dialogWindow.attributes
        lp.x = 0
        lp.y = -20
        // Width is taken in pixels from the display metrics, so the sheet covers the full screen
        // width whatever default width the dialog theme has.
        val metrics = mContext!!.resources.displayMetrics
        val width = metrics.widthPixels
        lp.width = width
        // Passing 0 for both measure specs means UNSPECIFIED, so measuredHeight is the content's
        // natural height, which then becomes the window height.
        view.measure(0, 0)
        lp.height = view.measuredHeight

        lp.alpha = 9f
        dialogWindow.attributes = lp
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_camera_for_head_album -> {
                // This dialog only signals the choice; the album selection itself is left to
                // whatever subscribes to ALBUM_SELECT.
                RxBus.post(RxBusConstant.ALBUM_SELECT, "0")
                dismiss()
            }
            R.id.tv_camera_for_head_cancel -> dismiss()
        }
    }

}
