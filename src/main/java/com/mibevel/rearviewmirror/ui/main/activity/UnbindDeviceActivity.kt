/*
 * Runs a device-unbind flow gated by a phone verification code. Tapping the code text checks the
 * phone, requests a code and starts a 60-second countdown. Tapping the complete button checks the
 * phone and code, then shows a confirmation dialog. An event on COMFIRM_UNBIND, posted elsewhere,
 * rereads both fields and calls postUnbindDevice, which chains code verification and the unbind
 * request. On success the screen finishes, clears stored device values if the unbound imei is the
 * saved one, and opens MydeviceActivity; every Rx subscription is disposed on ON_DESTROY.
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
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.widget.dialog.ComfirmUnbindDialog
import com.mibevel.rearviewmirror.utils.StringUtils
import com.mibevel.rearviewmirror.widget.ClearEditText
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.mym.plog.PLog
import java.util.concurrent.TimeUnit

class UnbindDeviceActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created on the first valid tap of the complete button and reused for later taps.
     */
    var comfirmUnbindDialog: ComfirmUnbindDialog? = null
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_unbind_device
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        findViewById<ImageView>(R.id.img_unbind_device_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_unbind_device_codetxt).setOnClickListener(this)
        findViewById<Button>(R.id.btn_unbind_device_compelete).setOnClickListener(this)
        initObserve()
    }

    private fun initObserve() {
        // The event payload t is ignored. Phone and code are read when the event arrives, so edits
        // made while the dialog was open are the ones sent.
        RxBus.observe(RxBusConstant.COMFIRM_UNBIND, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe { t ->
                    val phone = findViewById<ClearEditText>(R.id.cedt_unbind_device_phone).text.toString().trim { it <= ' ' }
                    val code = findViewById<ClearEditText>(R.id.cedt_unbind_device_code).text.toString().trim { it <= ' ' }
                    val array = ArrayMap<String, Any>()
                    array["phone"] = phone
                    array["checkCode"] = code
                    // Same flag value as the code request built in onClick.
                    array["flag"] = "3"
                    postUnbindDevice(array)
                }
    }

    override fun onClick(v: View?) {
        // The predicate strips leading and trailing characters up to and including space, which
        // covers control characters too. Both fields are read on every click, even for back.
        val phone = findViewById<ClearEditText>(R.id.cedt_unbind_device_phone).text.toString().trim { it <= ' ' }
        val code = findViewById<ClearEditText>(R.id.cedt_unbind_device_code).text.toString().trim { it <= ' ' }
        when (v?.id) {
            R.id.img_unbind_device_back -> finish()
            R.id.tv_unbind_device_codetxt -> {
                when {
                    phone.isEmpty() -> ToastUtils.show("手机号不能为空")
                    !StringUtils.isTruePhone(phone) -> ToastUtils.show("请输入正确的手机号码")
                    else -> {
                        val array = ArrayMap<String, Any>()
                        array["phone"] = phone
                        array["flag"] = "3"
                        getCheckCode(array)
                        // The countdown starts right away, whether or not the code request later
                        // succeeds.
                        countDown()
                    }
                }
            }
            R.id.btn_unbind_device_compelete ->
                when {
                    phone.isEmpty() -> ToastUtils.show("手机号不能为空")
                    !StringUtils.isTruePhone(phone) -> ToastUtils.show("请输入正确的手机号码")
                    // Checks run in order: empty phone, bad phone format, then empty code. Only
                    // the first failure is shown. The code's format is not checked.
                    code.isEmpty() -> ToastUtils.show("验证码不能为空")
                    else -> {
                        if (null == comfirmUnbindDialog) {
                            comfirmUnbindDialog = ComfirmUnbindDialog(this, R.style.dl_center)
                        }
                        comfirmUnbindDialog!!.show()
                    }
                }
        }
    }


    //获取验证码
    fun getCheckCode(array: ArrayMap<String, Any>) {

        // Both callbacks dismiss this dialog, so it closes on success and on failure.
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        Api.getRequest(UrlHelper.LOGIN_GETCHECKCODEBYPHONE, array)
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        // A success callback with any other status only closes the progress dialog
                        // and shows no message.
                        if (apiResp.status == "SUCCEED") {
                            ToastUtils.show("验证码发送成功")
                        }

                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })

    }

    //解绑设备
    fun postUnbindDevice(array: ArrayMap<String, Any>) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        Api.postRequest(UrlHelper.LOGIN_CHECKCODE, JSON.toJSONString(array))
                .flatMap {
                    // Mutates the caller's map in place before the status check, even when
                    // verification failed. The second request sends phone plus the imei passed in
                    // the intent.
                    array.remove("checkCode")
                    array.remove("flag")
                    array["imei"] = intent.getStringExtra("imei")
                    // A FAILED verification is passed straight through, so the observer receives
                    // it and no unbind request is made. Any other status goes on to the unbind
                    // call.
                    if (it.status == "FAILED") Single.just(it)
                    else Api.getRequest(UrlHelper.DEVICE_UNTIEDDEVICE, array)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        if (apiResp.status == "SUCCEED") {
                            // finish only schedules closing, so the preference cleanup and
                            // navigation below still run.
                            finish()
                            // Stored imei, VIN and CPU id are cleared, and a device-list refresh
                            // is posted, only when the unbound device is the one saved locally.
                            if (intent.getStringExtra("imei").equals(Hawk.get<String>(PrefConstant.USER_IMEI))) {
                                Hawk.delete(PrefConstant.USER_IMEI)
                                Hawk.delete(PrefConstant.USER_VIN)
                                Hawk.delete(PrefConstant.CPU_ID)
                                RxBus.post(RxBusConstant.REFRESH_DEVICES, "SUCCESS")
                            }
                            ActivityUtils.startActivity(activity, MydeviceActivity::class.java)
                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })

    }

    //验证码倒计时
    fun countDown() {
        // intervalRange(0, 61, 0, 1s) emits 0..60: the first value at once, then one per second.
        // With "60 - it", the text goes from "60s" (it=0) down to "0s" (it=60).
        Flowable.intervalRange(0, 61, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    findViewById<TextView>(R.id.tv_unbind_device_codetxt).text = "${60 - it}s"
                    // While the text is disabled, taps on it do nothing, so no second code request
                    // or countdown can start until the countdown completes.
                    findViewById<TextView>(R.id.tv_unbind_device_codetxt).isEnabled = false
                }
                .doOnComplete {
                    // Runs after the 61st emission and makes the text tappable again. If the
                    // activity is destroyed first, the lifecycle binding disposes the timer and
                    // this never runs.
                    findViewById<TextView>(R.id.tv_unbind_device_codetxt).isEnabled = true
                    findViewById<TextView>(R.id.tv_unbind_device_codetxt).text = "重发验证码"
                }
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe()
    }
}
