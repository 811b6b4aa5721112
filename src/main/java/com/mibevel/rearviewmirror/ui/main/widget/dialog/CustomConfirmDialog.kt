/*
 * Full-screen agreement dialog that shows a bundled HTML page in a WebView and stores the user's
 * answer with Hawk under PrefConstant.USER_CONFIRM. Accepting stores 1 and closes the dialog.
 * Declining stores 0, closes the dialog and finishes the host activity.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.orhanobut.hawk.Hawk
import com.wtuadn.pressable.PressableTextView

class CustomConfirmDialog : Dialog, View.OnClickListener {

    private var mContext: BaseActivity?=null

    constructor(context: BaseActivity) : super(context) {
        mContext = context
    }

    constructor(context: BaseActivity?, themeResId: Int) : super(context, themeResId) {//传入主题样式文件
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_confirm_dialog)
        findViewById<PressableTextView>(R.id.tv_custom_confirm_cancle).setOnClickListener(this)
        findViewById<PressableTextView>(R.id.tv_custom_confirm_ok).setOnClickListener(this)
        val wb = findViewById<WebView>(R.id.webView_custom_confirm)
        // The page is loaded from the app's assets folder, so it needs no network access.
        wb.loadUrl("file:////android_asset/xdzxxy_fyxy.html")
        val lp = this.window!!.attributes
        // TOP gravity, MATCH_PARENT in both directions and zero side padding make the dialog cover
        // the whole window.
        lp.gravity = Gravity.TOP
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window!!.decorView.setPadding(DipUtil.dipToPixels(mContext!!, 0), 0, DipUtil.dipToPixels(mContext!!, 0), 0)
        this.window!!.attributes = lp
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tv_custom_confirm_cancle->{
                this.dismiss()
                // The 0 is written after dismiss but before finish, so the decline is stored even
                // though the activity closes right after.
                Hawk.put(PrefConstant.USER_CONFIRM, 0)
                mContext!!.finish()
            }
            R.id.tv_custom_confirm_ok->{
                // Accepting only stores the flag and closes the dialog; the host activity keeps
                // running.
                Hawk.put(PrefConstant.USER_CONFIRM, 1)
                this.dismiss()
            }
        }
    }
}
