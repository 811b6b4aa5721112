/*
 * Runs the sign-in screen, which offers a phone number with an SMS code or a WeChat authorisation.
 * The phone path runs from onClick through getCheckCode and countDown to postLogin. The WeChat
 * path starts with a SendAuth request and resumes when a BaseResp arrives on the WX_LOGIN bus;
 * getWXInfo then chains three requests. Both paths write the session fields to Hawk, fill the
 * CloudConfig current user and open MainActivity. Every Rx chain is bound to ON_DESTROY, so its
 * callbacks stop once the activity is destroyed.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import android.widget.CheckBox

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.car.control.cloud.CloudConfig
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.engine.sdk.utils.fastjson.JsonResultUtils
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.constant.WXConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.widget.dialog.ExitDialog
import com.mibevel.rearviewmirror.utils.StringUtils
import com.mibevel.rearviewmirror.widget.ClearEditText
import com.orhanobut.hawk.Hawk
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_login.*

import org.mym.plog.PLog

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set in process and dereferenced with !! when the WeChat icon is tapped, so process must run
     * before any click.
     */
    private var api: IWXAPI? = null
    /**
     * Created on the first back press and then reused, so repeated presses show the same dialog
     * instance.
     */
    var outLoginDialog: ExitDialog? = null
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_login
    }


    /**
     * Listeners are attached before the bus subscription, and this activity handles every click in
     * onClick.
     */
    override fun process(savedInstanceState: Bundle?) {
        btn_login_login.setOnClickListener(this)
        tv_login_agreement.setOnClickListener(this)
        tv_login_private_agreement.setOnClickListener(this)
        tv_login_codetxt.setOnClickListener(this)
        img_login_wx.setOnClickListener(this)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");


        // Subscribing here means an auth response posted on the bus is handled only while this
        // activity is alive.
        initObserve()
    }

    private fun initObserve() {
        // Receives the WeChat auth response as a BaseResp and serialises it to JSON so its code
        // field can be read by key.
        RxBus.observe(RxBusConstant.WX_LOGIN, BaseResp::class.java).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY)).subscribe {
            val apiResp = JsonUtils.toJson(it)
            val jsonResultHelper = JsonResultUtils.helper(apiResp)
            val array = ArrayMap<String, Any?>()
            with(array)
            {
                put("appid", WXConstant.APP_ID)
                put("secret", WXConstant.APP_SECRET)
                // The code is read from the serialised response. A missing key goes into the map
                // unchanged, and the token request is still made.
                put("code", jsonResultHelper.getContentByKey("code"))
                put("grant_type", "authorization_code")
            }

            // Sends the code, app id, secret and grant type on to the three-step WeChat chain.
            getWXInfo(array)
        }
    }


    /**
    获取验证码
     */
    fun getCheckCode(arrays: ArrayMap<String, Any?>) {
        // The progress dialog is dismissed only in the final observer, after both requests in the
        // chain finish or one of them fails.
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(arrays))
        // The code request's own status is only toasted here. The flatMap below runs on any
        // successful response, whatever its status.
        Api.getRequest(UrlHelper.LOGIN_GETCHECKCODEBYPHONE, arrays).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSuccess(object : Consumer<ApiResp<String>> {
            override fun accept(t: ApiResp<String>) {
                if (t.status == "SUCCEED") {
                    ToastUtils.show("验证码发送成功")
                } else {
                    ToastUtils.show(t.errorMessage)
                }
            }
        }).flatMap {
            // The second request sends only the phone, to ask whether this number has logged in
            // before.
            val array = ArrayMap<String, Any?>()
            array.put("phone", arrays.get("phone"))
            Api.getRequest(UrlHelper.LOGIN_SELECTLOGINFIRST, array).subscribeOn(Schedulers.io())

        }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(t: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()

                        if (t.status == "SUCCEED") {
                            val box = findViewById<CheckBox>(R.id.cbx_login_agreement)
                            val jsonResultHelper = JsonResultHelper(t.data)
                            // If isLoginFirst is "true" the agreement box is cleared, so a new
                            // user must tick it before logging in. Any other value pre-ticks it.
                            if (jsonResultHelper.getContentByKey("isLoginFirst") == "true") {
                                box.isChecked = false
                            } else {
                                box.isChecked = true
                            }

                        }
                    }


                    // The failure path only closes the dialog, and the checkbox keeps its current
                    // state.
                    override fun onApiFailure(t: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()

                    }


                })

    }

    /**
     *  登陆
     */
    fun postLogin(array: ArrayMap<String, Any?>?) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        // The map is posted as a JSON string body, not as query parameters. RxHelper.io2mainSingle
        // moves the callbacks onto the main thread.
        Api.postRequest(UrlHelper.LOGIN_DOLOGIN, JSON.toJSONString(array)).compose(RxHelper.io2mainSingle()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY)).subscribe(object : ApiSingleObserver<String>() {
            override fun onApiSuccess(t: ApiResp<String>) {
                DialogUtils.dismissProgressDialog()

                // Any status other than SUCCEED leaves the screen as it is, with no message shown.
                if (t.status == "SUCCEED") {
                    val jsonResultHelper = JsonResultHelper(t.data)

                    // The phone comes from the request map, not from the response, because the
                    // server reply is not read for it.
                    Hawk.put(PrefConstant.USER_PHONE, array?.get("phone"))
                    Hawk.put(PrefConstant.USER_IMEI, jsonResultHelper.getContentByKey("imei"))
                    Hawk.put(PrefConstant.USER_VIN, jsonResultHelper.getContentByKey("vin"))

                    Hawk.put(PrefConstant.USER_TOKEN, jsonResultHelper.getContentByKey("token"))
                    Hawk.put(PrefConstant.OWNER_ID, jsonResultHelper.getContentByKey("vehicleOwnerId"))
                    Hawk.put(PrefConstant.CPU_ID, jsonResultHelper.getContentByKey("cpuId"))


                    // IS_LOGIN is written after all the session fields, so those fields are
                    // already stored when the flag becomes true.
                    Hawk.put(PrefConstant.IS_LOGIN, true)
                    // The cloud user is rebuilt from the Hawk values just written: nickname is the
                    // phone and unionid is the owner id.
                    val user = CloudConfig.curUser()
                    val username: String = Hawk.get(PrefConstant.USER_PHONE, "")
                    val imgurl: String = Hawk.get(PrefConstant.USER_HEAD_URL, "")
                    val unionID: String = Hawk.get(PrefConstant.OWNER_ID, "")
                    // reset clears the previous user's data before the fields are overwritten.
                    // openid is set empty because this is not a WeChat login.
                    user.reset()
                    user.openid = ""
                    user.nickname = username
                    user.unionid = unionID
                    // A stored head image URL is used when present. If it is empty, a fixed
                    // default image is used instead.
                    if (imgurl.isEmpty()) {
                        user.imageurl = "http://downloads.example/head_img.png"
                    } else {
                        user.imageurl = imgurl
                    }
                    user.save()


                    // finish follows startActivity so that back from MainActivity does not return
                    // to this login screen.
                    ActivityUtils.startActivity(this@LoginActivity.activity, MainActivity::class.java)
                    finish()

                }


            }


            // On failure the dialog is closed and the user can try again.
            override fun onApiFailure(t: ApiResp<String>) {
                DialogUtils.dismissProgressDialog()

            }


        })

    }


    fun countDown() {
        // intervalRange(0, 61, 0, 1s) emits 0 to 60 at once and then once a second. The label
        // therefore shows 60s, 59s and so on down to 0s at the 60-second mark, with the button
        // disabled.
        Flowable.intervalRange(0, 61, 0, 1, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { t -> tv_login_codetxt.text = (60 - t).toString() + "s"
                    tv_login_codetxt.isEnabled = false }
                .doOnComplete { tv_login_codetxt.isEnabled = true
                    tv_login_codetxt.text = "重发验证码" }
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe()


    }

    /**
     * Both fields are read on every click, even for views that do not use them.
     */
    override fun onClick(v: View?) {
        val etPhone = findViewById<ClearEditText>(R.id.cedt_login_phone)
        val etCode = findViewById<ClearEditText>(R.id.cedt_login_code)
        val phone = etPhone.text.toString().trim()
        val code = etCode.text.toString().trim()

        when (v?.id) {

            // The phone must be non-empty and pass StringUtils.isTruePhone before a code is
            // requested.
            R.id.tv_login_codetxt -> {
                if (phone.isEmpty()) {
                    ToastUtils.show("手机号不能为空")
                    return
                }
                if (!StringUtils.isTruePhone(phone)) {
                    ToastUtils.show("请输入正确的手机号码")

                    return
                }

                val array = ArrayMap<String, Any?>()
                array.put("phone", phone)
                array.put("flag", "1")
                array.put("version", "1.4.0")
                getCheckCode(array)
                // The countdown starts at the same time as the request, without waiting for it to
                // succeed.
                countDown()
            }


            // The checks run in order: phone present, phone valid, code present, agreement ticked.
            // The first one that fails shows its toast and returns.
            R.id.btn_login_login -> {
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

                val box = findViewById<CheckBox>(R.id.cbx_login_agreement)
                if (!box.isChecked) {
                    ToastUtils.show("请阅读并勾选协议")
                    return
                }
                val array = ArrayMap<String, Any?>()
                array.put("phone", phone)
                array.put("checkCode", code)
                array.put("flag", "1")
                // isLoginFirst is always sent as true, whatever the earlier lookup set on the
                // checkbox.
                array.put("isLoginFirst", true)
                postLogin(array)

            }

            // Both agreement links open AgreementActivity with a local asset page and a shared
            // title, and differ only in the file.
            R.id.tv_login_agreement -> {
                val bundle = Bundle()
                bundle.putString("url", "file:////android_asset/xdzxxy_fyxy.html")
                bundle.putString("title", "协议与条款")
                ActivityUtils.startActivity(activity, bundle, AgreementActivity::class.java)
            }
            R.id.tv_login_private_agreement -> {
                val bundle = Bundle()
                bundle.putString("url", "file:////android_asset/xdzxxy_ysxy.html")
                bundle.putString("title", "协议与条款")
                ActivityUtils.startActivity(activity, bundle, AgreementActivity::class.java)
            }
            // The state string is not checked anywhere in this class when the response comes back.
            R.id.img_login_wx -> {
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "wechat_sdk_demo_test"
                // Sending the request hands control to WeChat. This flow continues only when a
                // BaseResp is posted to WX_LOGIN.
                api!!.sendReq(req)

            }


        }

    }

    /**
    通过code拿openid 后跳转界面
     */
    fun getWXInfo(arrays: ArrayMap<String, Any?>) {
        // Step 1 exchanges the code for an access_token and openid, and step 2 fetches the user
        // profile with them.
        DialogUtils.showProgressDialog(activity)
        Api.getRequestString(UrlHelper.WX_ACCESS_TOKEN, arrays).flatMap {
            val jsonResultHelper = JsonResultUtils.helper(it)

            val array = ArrayMap<String, Any?>()
            array.put("access_token", jsonResultHelper.getContentByKey("access_token"))
            array.put("openid", jsonResultHelper.getContentByKey("openid"))
            array.put("lang", "zh_CN")
            Api.getRequestString(UrlHelper.WX_USERINFO, array)
        }.flatMap {
            val jsonResult = JsonResultUtils.helper(it)
            val array = ArrayMap<String, Any?>()
            array.put("accountType", "1")
            array.put("account", jsonResult.getContentByKey("unionid"))
            array.put("nickName", jsonResult.getContentByKey("nickname"))
            array.put("headPicture", jsonResult.getContentByKey("headimgurl"))
            array.put("sex", jsonResult.getContentByKey("sex"))
            array.put("province", jsonResult.getContentByKey("province"))
            array.put("city", jsonResult.getContentByKey("city"))
            val openid = jsonResult.getContentByKey("openid")
            val unionid = jsonResult.getContentByKey("unionid")
            val nickname = jsonResult.getContentByKey("nickname")
            val headimgurl = jsonResult.getContentByKey("headimgurl")
            // This save runs on the io scheduler as a side effect inside flatMap, before the
            // bind-phone request is sent.
            val user = CloudConfig.curUser()
            user.reset()
            user.openid = openid
            user.nickname = nickname
            // Concatenating with "" turns a null unionid into the string "null" instead of null.
            user.unionid = "" + unionid
            user.imageurl = headimgurl
            user.save()
            // Only the third request's ApiResp reaches the observer below.
            Api.postRequest(UrlHelper.APPWECHATBINDPHONE, JsonUtils.toJson(array))


        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(t: ApiResp<String>) {

                        DialogUtils.dismissProgressDialog()
                        if (t.status == "SUCCEED") {

                            val jsonResultHelper = JsonResultHelper(t.data)
                            // If isBindPhone is "true" the account already has a phone, so the
                            // full session is stored. Otherwise the user is sent to complete their
                            // details.
                            if (jsonResultHelper.getContentByKey("isBindPhone").equals("true")) {
                                Hawk.put(PrefConstant.USER_PHONE, jsonResultHelper.getContentByKey("phone"))

                                Hawk.put(PrefConstant.USER_IMEI, jsonResultHelper.getContentByKey("imei"))
                                Hawk.put(PrefConstant.USER_VIN, jsonResultHelper.getContentByKey("vin"))
                                PLog.e(jsonResultHelper.getContentByKey("vin"))
                                Hawk.put(PrefConstant.USER_TOKEN, jsonResultHelper.getContentByKey("token"))
                                Hawk.put(PrefConstant.OWNER_ID, jsonResultHelper.getContentByKey("vehicleOwnerId"))
                                Hawk.put(PrefConstant.CPU_ID, jsonResultHelper.getContentByKey("cpuId"))
                                Hawk.put(PrefConstant.IS_LOGIN, true)
                                Hawk.put(PrefConstant.THIRD_ACCOUNTID, jsonResultHelper.getContentByKey("thirdAccountId"))

                                // unionid is overwritten with the owner id just stored, replacing
                                // the WeChat unionid saved in step 3.
                                val user = CloudConfig.curUser()
                                user.unionid = Hawk.get<String>(PrefConstant.OWNER_ID)
                                user.save()
                                ActivityUtils.startActivity(this@LoginActivity.activity, MainActivity::class.java)
                                finish()
                            } else {
                                // Only thirdAccountId is stored on this path. The login screen
                                // stays in the back stack because finish is not called.
                                val bundle = Bundle()
                                Hawk.put(PrefConstant.THIRD_ACCOUNTID, jsonResultHelper.getContentByKey("thirdAccountId"))
                                bundle.putString("thirdAccountId", jsonResultHelper.getContentByKey("thirdAccountId"))
                                ActivityUtils.startActivity(this@LoginActivity.activity, bundle, ImproveInfoActivity::class.java)
                            }


                        }

                    }
                    // A failure at any of the three steps lands here, and only the dialog is
                    // closed.
                    override fun onApiFailure(t: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }


                })
    }
    /**
     * super is not called, so back never closes this screen directly and only shows the exit
     * dialog.
     */
    override fun onBackPressed() {
        if (outLoginDialog == null) {
            outLoginDialog = ExitDialog(this, R.style.dl_center);
        }
        outLoginDialog!!.show();
    }
}
