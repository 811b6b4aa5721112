/*
 * Shows a centered two-button dialog for cancelling a pickup. The confirm button publishes
 * COMFIRM_CANCLE_PICKUP with "success" on RxBus and then dismisses, while the cancel button only
 * dismisses. onCreate inflates the layout, routes both buttons to this class's onClick and sizes
 * the window. Apart from the host activity, no state is kept.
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
 * @Description: 取消接人弹框
 */
class CanclePickupDialog : Dialog, View.OnClickListener   {
    /**
     * Used only to compute the side padding in onCreate.
     */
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
        setContentView(R.layout.dialog_cancle_pickup)
        findViewById<PressableTextView>(R.id.tv_cancle_pickup_cancle).setOnClickListener(this)
        findViewById<PressableTextView>(R.id.tv_cancle_pickup_confirm).setOnClickListener(this)
        // Width matches the parent and the decor view gets DipUtil.dipToPixels of 50 on both
        // sides, narrowing the visible card; writing lp back through window.attributes is what
        // applies the gravity and size.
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
        // A null view or any other id falls through without dismissing.
        when (id) {
            R.id.tv_cancle_pickup_cancle -> {
                dismiss()
            }
            R.id.tv_cancle_pickup_confirm -> {
                // The event is posted before dismiss; the dialog itself performs no cancellation.
                RxBus.post(RxBusConstant.COMFIRM_CANCLE_PICKUP, "success")
                dismiss()
            }
        }
    }
}
