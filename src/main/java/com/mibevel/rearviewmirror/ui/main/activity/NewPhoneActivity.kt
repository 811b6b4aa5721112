/*
 * Lets the user replace the stored phone number in two steps: request an SMS code for the new
 * number, then submit that number and the code. onClick validates the input and starts either
 * getCheckCode with countDown or postChangePhone. postChangePhone chains a code check and an
 * exchange request, and it saves the new number in Hawk under PrefConstant.USER_PHONE only after
 * the exchange succeeds. Each network call shows a progress dialog that both callbacks dismiss.
 * Every Rx chain is bound to ON_DESTROY, so it is disposed when the activity is destroyed.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Color
import android.os.Bundle
import android.util.ArrayMap
import android.view.View

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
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
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_new_phone.*

import org.mym.plog.PLog

class NewPhoneActivity : BaseActivity(), View.OnClickListener {
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_new_phone
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        img_new_phone_back.setOnClickListener(this)
        tv_new_phone_codetxt.setOnClickListener(this)
        btn_new_phone_next.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Both fields are read and trimmed on every click, including the back arrow. The trim
        // predicate drops spaces and control characters from both ends.
        var phoneStr = cedt_new_phone_phone.text.toString().trim { it <= ' ' }
        var codeStr = cedt_new_phone_code.text.toString().trim { it <= ' ' }
        when(v?.id) {
            R.id.btn_new_phone_next -> {
                if (phoneStr.isEmpty()) {
                    ToastUtils.show("手机号不能为空")
                    return
                }
                // Checks run in a fixed order: empty number, then number format, then empty code.
                // The first failure shows a toast and returns before any request is made.
                if (!StringUtils.isTruePhone(phoneStr)) {
                    ToastUtils.show("请输入正确的手机号码")
                    return
                }
                if (codeStr.isEmpty()) {
                    ToastUtils.show("验证码不能为空")
                    return
                }
                var paramsArray = ArrayMap<String, Any>()
                paramsArray.put("phone", phoneStr)
                paramsArray.put("checkCode", codeStr)
                // The code request uses the same "flag" value, so both calls carry it.
                paramsArray.put("flag", "2")
                postChangePhone(paramsArray)
            }
            R.id.tv_new_phone_codetxt -> {
                if (phoneStr.isEmpty()) {
                    ToastUtils.show("手机号不能为空")
                    return
                }
                if (!StringUtils.isTruePhone(phoneStr)) {
                    ToastUtils.show("请输入正确的手机号码")
                    return
                }
                var paramsArray = ArrayMap<String, Any>()
                paramsArray.put("phone", phoneStr)
                paramsArray.put("flag", "2")
                getCheckCode(paramsArray)
                // The countdown starts as soon as the request is issued, not when it succeeds, so
                // the resend label stays disabled even if sending fails.
                countDown()
            }
            R.id.img_new_phone_back -> {
                finish()
            }
        }
    }

    /**
     * 获取验证码
     */
    fun getCheckCode(array: ArrayMap<String, Any>) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        // The `!!` throws if bindLifecycle returns null. Only a "SUCCEED" status gives a toast;
        // any other status just closes the dialog.
        Api.getRequest(UrlHelper.LOGIN_GETCHECKCODEBYPHONE, array).compose(RxHelper.io2mainSingle()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY)!!).subscribe(object : ApiSingleObserver<String?>() {
            override fun onApiSuccess(apiResp: ApiResp<String?>) {
                DialogUtils.dismissProgressDialog()
                if (apiResp.status == "SUCCEED") {
                    ToastUtils.show("验证码发送成功")
                }
            }

            override fun onApiFailure(apiResp: ApiResp<String?>) {
                DialogUtils.dismissProgressDialog()
            }
        })
    }

    /**
     * 更换手机号
     */
    fun postChangePhone(array: ArrayMap<String, Any>) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        // The code check sends the map as a JSON body, while the exchange below passes it as a map
        // to a GET request.
        Api.postRequest(UrlHelper.LOGIN_CHECKCODE, JSON.toJSONString(array)).flatMap{
            apiResp: ApiResp<String?> ->
            array.remove("checkCode")
            array.remove("flag")
            array.put("oldPhone", Hawk.get(PrefConstant.USER_PHONE))
            array.put("newPhone", array.get("phone"))
            array.remove("phone")
            // A "FAILED" check is passed on unchanged, so the observer sees it and no exchange
            // happens. Any other status goes on to the exchange call.
            if (apiResp.status == "FAILED") Single.just(apiResp) else Api.getRequest(UrlHelper.SETTING_EXCHANGEPHONE, array)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY)!!).subscribe(object : ApiSingleObserver<String?>() {
            override fun onApiSuccess(apiResp: ApiResp<String?>) {
                DialogUtils.dismissProgressDialog()
                if (apiResp.status == "SUCCEED") {
                    ToastUtils.show("手机号码更换成功")
                    // The stored number changes only when the exchange itself reports "SUCCEED".
                    Hawk.put(PrefConstant.USER_PHONE, array.get("newPhone"))
                    finish()
                }
            }

            override fun onApiFailure(apiResp: ApiResp<String?>) {
                DialogUtils.dismissProgressDialog()
            }
        })
    }

    /**
     * 验证码倒数器
     */
    fun countDown() {
        // Emits 0 through 60 (61 ticks), the first at once and then one per second. The label
        // shows "60s" down to "0s", and the chain completes after the last tick.
        Flowable.intervalRange(0, 61, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    tv_new_phone_codetxt.text = (60 - it).toString() + "s"
                    // The label is disabled on every tick, which blocks starting a second,
                    // overlapping countdown until this one completes.
                    tv_new_phone_codetxt.isEnabled = false
                }.doOnComplete {
                    // Completion re-enables the label and switches its text to the resend prompt.
                    tv_new_phone_codetxt.isEnabled = true
                    tv_new_phone_codetxt.text = "重发验证码"
                }.`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY)!!).subscribe()
    }
}
