/*
 * Shows a centred dialog whose confirm button places a phone call. A tap on tv_call_ok goes
 * through onClick to callPhone. That method first asks for the CALL_PHONE runtime permission
 * through RxPermissions, and only when it is granted does it start the call and dismiss the
 * dialog. The window size and padding are set in onCreate, so they apply the first time the dialog
 * is shown.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.engine.sdk.utils.DipUtil
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.ToastUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.wtuadn.pressable.PressableTextView
import com.wtuadn.rxbus.RxUtils

/**
 * 拨打客服电话
 */
class CallDialog : Dialog, View.OnClickListener {
    /**
     * Host activity, used for the dp conversion, the permission request, the lifecycle binding and
     * starting the call intent. It is dereferenced with !! in onCreate and callPhone, so it must
     * not be null by then.
     */
    private var mContext: BaseActivity?=null

    constructor(context: BaseActivity) : super(context) {
        mContext = context
    }

    constructor(context: BaseActivity?, themeResId: Int) : super(context, themeResId) {//传入主题样式文件
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_call)
        findViewById<PressableTextView>(R.id.tv_call_ok).setOnClickListener(this)

        // MATCH_PARENT width with 50 dp of padding on each side of the decor view makes the dialog
        // span the screen minus 50 dp per side. The edited attributes only take effect once they
        // are assigned back to the window below.
        val lp = this.window!!.attributes
        lp.gravity = Gravity.CENTER
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.decorView.setPadding(DipUtil.dipToPixels(mContext!!, 50), 0, DipUtil.dipToPixels(mContext!!, 50), 0)

        this.window!!.attributes = lp
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tv_call_ok->callPhone()
        }
    }

    @SuppressLint("CheckResult")
    private fun callPhone(){
        // RxPermissions needs a FragmentActivity, so the BaseActivity passed in must be one at
        // runtime or this cast throws.
        val rxPermission = RxPermissions(mContext!! as FragmentActivity)
        // The request emits true when CALL_PHONE is granted, and the chain is bound to the host's
        // ON_DESTROY event through RxUtils.bindLifecycle.
        rxPermission.request(Manifest.permission.CALL_PHONE)
                .compose(RxHelper.io2mainObservable())
                .`as`(RxUtils.bindLifecycle(mContext, Lifecycle.Event.ON_DESTROY))
                .subscribe({
                    if(it){
                        // ACTION_CALL dials straight away without a confirmation screen, which is
                        // why it is only reached after the permission result is true.
                        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:00000000"))
                        mContext!!.startActivity(intent)
                        this.dismiss()
                    }else{
                        // On denial the dialog stays open, so the request can be tried again by
                        // tapping the button once more.
                        ToastUtils.show("拒绝权限")
                    }
                }, {
                    // Errors are only printed; the dialog stays open and the user sees no message.
                    it.printStackTrace()
                })
    }



}
