/*
 * Centred confirmation dialog for unbinding. Cancel just closes it. The unbind button closes it
 * and then posts COMFIRM_UNBIND with "SUCCESS" on RxBus, leaving the unbinding itself to whatever
 * subscribes to that event. The window fills the screen width minus 20 dp of decor padding on each
 * side.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.wtuadn.rxbus.RxBus

class ComfirmUnbindDialog : Dialog , View.OnClickListener{

    /**
     * Used only to turn the 20 dp side padding into pixels.
     */
    private var mContext: AppCompatActivity?=null

    constructor(context: AppCompatActivity) : super(context) {
        mContext = context
    }

    constructor(context: AppCompatActivity, themeResId: Int) : super(context, themeResId) {//传入主题样式文件
        mContext = context
    }

    override fun onCreate(saveInstanceState: Bundle?){
        super.onCreate(saveInstanceState)
        setContentView(R.layout.dialog_comfirm_unbind)
        findViewById<Button>(R.id.btn_comfirm_unbind_cancle).setOnClickListener(this)
        findViewById<Button>(R.id.btn_comfirm_unbind_unbind).setOnClickListener(this)

        val lp = this.window!!.attributes
        lp.gravity = Gravity.CENTER
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.decorView.setPadding(DipUtil.dipToPixels(mContext, 20), 0, DipUtil.dipToPixels(mContext, 20), 0)
        this.window!!.attributes = lp
    }

    override fun onClick(v: View?){
        // v is force-unwrapped, so a click reported with a null view throws here.
        when(v!!.id){
            R.id.btn_comfirm_unbind_cancle->this.dismiss()
            R.id.btn_comfirm_unbind_unbind->{
                // The dialog is dismissed before the event is posted, so it is already closing
                // when subscribers react.
                this.dismiss()
                RxBus.post(RxBusConstant.COMFIRM_UNBIND, "SUCCESS")
            }
        }
    }
}
