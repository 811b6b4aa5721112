/*
 * Shows a local HTML page from the app's assets with no scroll bars and asks the user to accept or
 * decline it. The answer is stored in Hawk under PrefConstant.USER_CONFIRM: 0 for cancel, 1 for
 * OK. OK then opens LoginActivity, so the flag is already written when login starts, and both
 * buttons close this screen.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.engine.sdk.utils.ActivityUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.orhanobut.hawk.Hawk

import kotlinx.android.synthetic.main.custom_confirm_dialog.*

import org.mym.plog.PLog

class CustomConfirmActivity : BaseActivity(),View.OnClickListener{
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.custom_confirm_dialog
    }

    override fun process(savedInstanceState: Bundle?) {
        tv_custom_confirm_cancle.setOnClickListener(this)
        tv_custom_confirm_ok.setOnClickListener(this)

        webView_custom_confirm.loadUrl("file:////android_asset/xdzxxy_j.html")
        webView_custom_confirm.isHorizontalScrollBarEnabled = false//水平不显示滚动条
        webView_custom_confirm.isVerticalScrollBarEnabled = false//垂直不显示滚动条

        StatusBarUtil.setColor(this,Color.WHITE)
        //把状态栏字体变成深色
        StatusBarUtil.setStatusBarLightMode(this)
    }

    override fun onClick(v: View?){
        // A null view has a null id, which matches no branch, so nothing happens.
        when(v?.id){
            R.id.tv_custom_confirm_cancle ->{
                Hawk.put(PrefConstant.USER_CONFIRM,0)
                finish()
            }
            R.id.tv_custom_confirm_ok ->{
                Hawk.put(PrefConstant.USER_CONFIRM,1)
                ActivityUtils.startActivity(activity, LoginActivity::class.java)
                finish()
            }
        }
    }

    companion object{
        private const val TAG ="CustomConfirmActivity"
    }
}
