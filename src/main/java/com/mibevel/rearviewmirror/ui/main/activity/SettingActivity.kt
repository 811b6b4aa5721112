/*
 * Runs the settings screen: its taps open the phone-change, feedback and agreement screens or the
 * logout dialog, and it carries out logout. process registers the click listeners and, through
 * initObserve, a RxBus subscription on COMFIRM_OUTLOGIN. Each event on that channel reads the
 * stored phone and calls getOutlogin. getOutlogin sends the phone to SETTING_LOGINOUT behind a
 * progress dialog. On a "SUCCEED" status it clears local login data, resets the cloud user, closes
 * this screen, posts LOGOUT and opens LoginActivity.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Color
import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.car.control.cloud.CloudConfig
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.ToastUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.widget.dialog.OutLoginDialog
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import io.reactivex.functions.Consumer

import org.mym.plog.PLog

class SettingActivity : BaseActivity(), View.OnClickListener {
    var outLoginDialog: OutLoginDialog? = null

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_setting
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        findViewById<ImageView>(R.id.img_setting_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_setting_phone).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_setting_feedback).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_setting_agreement).setOnClickListener(this)
        findViewById<Button>(R.id.btn_setting_outlogin).setOnClickListener(this)
        // The version label is a fixed string, not read from the package info.
        findViewById<TextView>(R.id.tv_setting_version_code).text = "V1.4.0"
        initObserve()
    }

    private fun initObserve() {
        // Subscribed until ON_DESTROY; the string carried by the event is not read, so only its
        // arrival triggers the logout request.
        RxBus.observe(RxBusConstant.COMFIRM_OUTLOGIN, String::class.java)
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : Consumer<String> {
                override fun accept(nickname: String) {
                    val arrayMap = ArrayMap<String, Any>()
                    // The logout request carries the phone number saved under USER_PHONE in Hawk.
                    arrayMap["phone"] = Hawk.get(PrefConstant.USER_PHONE)
                    getOutlogin(arrayMap)
                }
            })

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_setting_phone -> ActivityUtils.startActivity(activity, ChangePhoneActivity::class.java)
            R.id.tv_setting_feedback -> ActivityUtils.startActivity(activity, FeedbackActivity::class.java)
            R.id.tv_setting_agreement -> {
                val bundle = Bundle()
                // Points AgreementActivity at an HTML page bundled in the app's assets and passes
                // the screen title alongside.
                bundle.putString("url", "file:////android_asset/xdzxxy_fyxy.html")
                bundle.putString("title", "协议与条款")
                ActivityUtils.startActivity(activity, bundle, AgreementActivity::class.java)
            }
            R.id.btn_setting_outlogin -> {
                // Created on the first tap and reused afterwards.
                if (outLoginDialog == null) {
                    outLoginDialog = OutLoginDialog(this, R.style.dl_center)
                }
                outLoginDialog!!.show()
            }
            R.id.img_setting_back -> finish()
        }
    }

    fun getOutlogin(array: ArrayMap<String, Any>) {
        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.SETTING_LOGINOUT, array)
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()

                    if (apiResp.status == "SUCCEED") {
                        ToastUtils.show("退出成功")
                        // Removes the login flag, the third-party account id and the saved pickup
                        // track id; other Hawk keys such as USER_PHONE stay.
                        Hawk.delete(PrefConstant.IS_LOGIN)
                        Hawk.delete(PrefConstant.THIRD_ACCOUNTID)
                        Hawk.delete(PrefConstant.SAVE_PICKUP_TRACKID)
                        // getCloudStorage can return null, so the nickname and avatar-url keys are
                        // blanked only when storage exists.
                        val cs = CloudConfig.getCloudStorage()
                        if (cs != null) {
                            cs.saveKeyValue("login_nickname", "")
                            cs.saveKeyValue("login_headimgurl", "")
                        }
                        CloudConfig.curUser().reset()
                        // finish only schedules this activity's destruction, so the LOGOUT post
                        // and the LoginActivity start below still run.
                        finish()
                        RxBus.post(RxBusConstant.LOGOUT, "true")
                        ActivityUtils.startActivity(activity, LoginActivity::class.java)
                    }
                }

                // On failure only the dialog closes; all stored login data stays as it was and the
                // user remains on this screen.
                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })

    }
}
