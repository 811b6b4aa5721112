/*
 * Takes a phone number and a verification code, asks the server to send a code, then verifies the
 * code and submits a login carrying a third-party account id from the launching intent. Clicks go
 * through onClick, which validates the input and builds an ArrayMap of request parameters for
 * getCheckCode or bindWX. Requesting a code also starts countDown, which locks the resend text for
 * sixty seconds. On a successful login the returned account fields go to Hawk and into the cloud
 * user record, and then MainActivity replaces this screen. Each Rx chain is bound to ON_DESTROY.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.os.Bundle
import android.util.ArrayMap
import android.view.View

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.car.control.cloud.CloudConfig
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.utils.RxHelper
import com.mibevel.rearviewmirror.utils.StringUtils
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_improve_info.*

import org.mym.plog.PLog

/**
 * Acts as the click listener for its own back image, resend text and next button, all registered
 * in process.
 */
class ImproveInfoActivity : BaseActivity(), View.OnClickListener {

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_improve_info
    }

    override fun process(savedInstanceState: Bundle?) {
        // 0xffffffff is opaque white in ARGB, and toInt gives -1, the packed Int that Android
        // expects; light mode then keeps the status bar icons visible on white.
        StatusBarUtil.setColor(this, 0xffffffff.toInt())
        StatusBarUtil.setStatusBarLightMode(this)
        img_improve_info_back.setOnClickListener(this)
        tv_improve_info_codetxt.setOnClickListener(this)
        btn_improve_info_next.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Both fields are read on every click, the back button included, and trim turns "  " into
        // an empty string.
        val phone = cedt_improve_info_phone.text.toString().trim()
        val code = cedt_improve_info_code.text.toString().trim()
        when (v?.id) {
            R.id.btn_improve_info_next -> {
                // The checks run in order and stop at the first failure, which shows one toast and
                // sends nothing.
                if (phone.isEmpty()) {
                    ToastUtils.show("手机号不能为空")
                    return
                }
                if (!StringUtils.isTruePhone(phone)) {
                    ToastUtils.show("请输入正确的手机号码")
                    return
                }
                if (code.isEmpty()) {
                    ToastUtils.show("验证码不能为空")
                    return
                }
                val param = ArrayMap<String, Any>()
                param["phone"] = phone
                param["checkCode"] = code
                param["flag"] = "1"
                bindWX(param)

            }
            R.id.tv_improve_info_codetxt -> {
                if (phone.isEmpty()) {
                    ToastUtils.show("手机号不能为空")
                    return
                }
                if (!StringUtils.isTruePhone(phone)) {
                    ToastUtils.show("请输入正确的手机号码")
                    return
                }

                val param = ArrayMap<String, Any>()
                param["phone"] = phone
                param["flag"] = "1"
                param["version"] = "1.4.0"
                getCheckCode(param)
                // The countdown starts as soon as the request is issued, whether or not the server
                // later accepts it.
                countDown()
            }
            R.id.img_improve_info_back -> finish()
        }
    }

    /**
     * Sends the parameters as a GET request while a progress dialog shows. Only a "SUCCEED" status
     * produces the confirmation toast; otherwise the dialog is just dismissed.
     */
    fun getCheckCode(array: ArrayMap<String, Any>) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        Api.getRequest(UrlHelper.LOGIN_GETCHECKCODEBYPHONE, array)
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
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
     * Chains two POSTs: first the code check with the full map as JSON, then, unless that
     * response's status is "FAILED", the login request with the changed map. The final observer
     * gets whichever response ended the chain.
     */
    fun bindWX(array: ArrayMap<String, Any>) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        Api.postRequest(UrlHelper.LOGIN_CHECKCODE, JSON.toJSONString(array))
                .flatMap {
                    // Verify the code first; only on success go on with the WeChat login request
                    array.remove("checkCode")
                    // These removals and the put below run before the status test, so the caller's
                    // map changes even when the check fails.
                    array.remove("flag")
                    // getStringExtra returns null when the intent has no such extra, and that null
                    // is stored as the value.
                    array["thirdAccountId"] = intent.getStringExtra("thirdAccountId")
                    // Any status other than "FAILED" goes on, so a "SUCCEED" response leads to the
                    // login POST.
                    if (it.status == "FAILED") {
                        return@flatMap Single.just(it)
                    } else {
                        return@flatMap Api.postRequest(UrlHelper.APPWECHATLOGIN, JsonUtils.toJson(array))
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        val resultHelper = JsonResultHelper(apiResp.data)
                        if (apiResp.status == "SUCCEED") {
                            Hawk.put(PrefConstant.USER_PHONE, resultHelper.getContentByKey("phone"))
                            Hawk.put(PrefConstant.USER_IMEI, resultHelper.getContentByKey("imei"))
                            Hawk.put(PrefConstant.USER_VIN, resultHelper.getContentByKey("vin"))
                            Hawk.put(PrefConstant.USER_TOKEN, resultHelper.getContentByKey("token"))
                            Hawk.put(PrefConstant.OWNER_ID, resultHelper.getContentByKey("vehicleOwnerId"))
                            Hawk.put(PrefConstant.CPU_ID, resultHelper.getContentByKey("cpuId"))
                            Hawk.put(PrefConstant.IS_LOGIN, true)
                            // USER_PHONE and OWNER_ID are read back from Hawk, so the puts above
                            // must run first. Hawk.get falls back to "" for a key with no value.
                            val user = CloudConfig.curUser()
                            val username = Hawk.get(PrefConstant.USER_PHONE, "")
                            val unionID = Hawk.get(PrefConstant.OWNER_ID, "")
                            user.reset()
                            user.openid = ""
                            user.nickname = username
                            user.unionid = unionID
                            user.imageurl = "http://dl.cdn.example/head_img.png"
                            user.save()
                            // Starting MainActivity as single-task and then calling finish keeps
                            // this screen out of the back stack.
                            ActivityUtils.startActivitySingleTask(activity, MainActivity::class.java)
                            finish()
                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })
    }

    fun countDown() {
        // Emits 0 through 60 once per second, starting at once, for 61 values in all. The label
        // shows 60 minus the value, so it reads "60s" first and "0s" sixty seconds later.
        Flowable.intervalRange(0, 61, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    tv_improve_info_codetxt.text=(60-it).toString()+"s"
                    // A disabled view takes no clicks, so no new code request or countdown can
                    // start while this one runs.
                    tv_improve_info_codetxt.isEnabled=false
                }.doOnComplete {
                    // Runs after the tick for 60 and restores the button and its resend label.
                    tv_improve_info_codetxt.isEnabled=true
                    tv_improve_info_codetxt.text="重发验证码"
                }.`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe()
    }
}
