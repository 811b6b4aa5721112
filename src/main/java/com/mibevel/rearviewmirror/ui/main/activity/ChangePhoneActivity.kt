/*
 * First step of changing the account's phone number: verifying the current one. The phone field is
 * prefilled from the value stored in Hawk. Tapping the code text requests a verification code with
 * flag "5" and starts a 60-second countdown on that text. The next button posts the phone and
 * code; on "SUCCEED" this screen closes and NewPhoneActivity opens. Both requests and the
 * countdown are bound to ON_DESTROY, so they are disposed when the activity is destroyed.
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
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.utils.StringUtils
import com.mibevel.rearviewmirror.widget.ClearEditText
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.mym.plog.PLog

class ChangePhoneActivity : BaseActivity(), View.OnClickListener {
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_change_phone
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this);
        findViewById<ImageView>(R.id.img_change_phone_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_change_phone_codetxt).setOnClickListener(this)
        findViewById<Button>(R.id.btn_change_phone_next).setOnClickListener(this)
        // The field starts with the number saved under PrefConstant.USER_PHONE, so the user
        // normally just confirms the current number.
        findViewById<ClearEditText>(R.id.cedt_change_phone_phone).setText(
            Hawk.get<String>(
                PrefConstant.USER_PHONE
            )
        )
    }

    override fun onClick(v: View?) {
        // Both fields are read and trimmed on every click, including back. A value like "
        // 13800000000 " is therefore validated and sent without the spaces.
        val phone = findViewById<ClearEditText>(R.id.cedt_change_phone_phone).text.toString().trim()
        val code = findViewById<ClearEditText>(R.id.cedt_change_phone_code).text.toString().trim()
        when (v?.id) {
            R.id.img_change_phone_back -> {
                finish()
            }
            R.id.tv_change_phone_codetxt -> {
                // Checks run in order (empty, then phone format), and each failure shows a toast
                // and returns before any request is made.
                if (phone.isEmpty()) {
                    ToastUtils.show("手机号不能为空")
                    return
                }
                if (!StringUtils.isTruePhone(
                        phone
                    )
                ) {
                    ToastUtils.show("请输入正确的手机号码")
                    return
                }
                val map = ArrayMap<String, Any>()
                map["phone"] = phone
                map["flag"] = "5"
                getCheckCode(map)
                // The countdown starts as soon as the request is issued, not when it succeeds, so
                // the text stays disabled for the full minute even if sending fails.
                countDown()
            }
            R.id.btn_change_phone_next -> {
                if (phone.isEmpty()) {
                    ToastUtils.show("手机号不能为空")
                    return
                }
                if (!StringUtils.isTruePhone(
                        phone
                    )
                ) {
                    ToastUtils.show("请输入正确的手机号码")
                    return
                }
                // The code is only checked for being non-empty; whether it is correct is decided
                // by the server.
                if (code.isEmpty()) {
                    ToastUtils.show("验证码不能为空")
                    return
                }
                val map = ArrayMap<String, Any>()
                map["phone"] = phone
                map["checkCode"] = code
                map["flag"] = "5"
                postChangePhone(map)
            }
        }
    }

    /**
     * 获取验证码
     */
    fun getCheckCode(array: ArrayMap<String, Any>) {
        // The progress dialog opened here is dismissed in both the success and the failure
        // callback, so it closes either way.
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        Api.getRequest(UrlHelper.LOGIN_GETCHECKCODEBYPHONE, array)
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    // A response that reaches onApiSuccess with any status other than "SUCCEED"
                    // only closes the dialog, with no message.
                    if (apiResp.status == "SUCCEED") {
                        ToastUtils.show("验证码发送成功")
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })
    }

    /**
     * 验证修改手机
     */
    fun postChangePhone(array: ArrayMap<String, Any>) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        // The map is sent as a JSON string body, and threads are set explicitly here instead of
        // through RxHelper.
        Api.postRequest(
            UrlHelper.LOGIN_CHECKCODE,
            JSON.toJSONString(array)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    if (apiResp.status == "SUCCEED") {
                        // finish is called before opening NewPhoneActivity, so back from the next
                        // screen does not return here.
                        finish()
                        ActivityUtils.startActivity(activity, NewPhoneActivity::class.java)
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })

    }

    //倒计时
    fun countDown() {
        // intervalRange(start 0, count 61, delay 0, period 1 s) emits 0 through 60 once per
        // second. The text therefore goes from "60s" at 0 down to "0s" at 60, and then onComplete
        // restores the resend label.
        Flowable.intervalRange(
            0,
            60 + 1,
            0,
            1,
            TimeUnit.SECONDS
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                findViewById<TextView>(R.id.tv_change_phone_codetxt).text =
                    (60 - it).toString() + "s"
                // The view is disabled on every tick so it cannot be tapped again to request
                // another code while the countdown runs.
                findViewById<TextView>(R.id.tv_change_phone_codetxt).isEnabled = false
            }
            .doOnComplete(fun() {
                findViewById<TextView>(R.id.tv_change_phone_codetxt).isEnabled = true
                findViewById<TextView>(R.id.tv_change_phone_codetxt).text = "重发验证码"
            })
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe()
    }
}
