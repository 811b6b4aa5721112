/*
 * Runs an insurance-purchase screen where the user picks one of three priced products, sees their
 * details prefilled from the server, and pays with either Alipay or WeChat Pay. process wires the
 * views, requests the user details for the stored VIN, creates the WeChat API object and
 * subscribes to the payment-method event that a dialog opened from onClick posts over RxBus. That
 * event fills orderMap and calls getOrderInfo, which saves the order, requests payment signing
 * data, then either runs Alipay on a worker thread, whose result returns through mHandler, or
 * sends a WeChat request, whose result returns through onResp. orderMap and signArrayMap are
 * shared across these steps, and api must be created in process before onNewIntent or the WeChat
 * branch uses it.
 */
package com.mibevel.rearviewmirror.wxapi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.ArrayMap
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.alipay.sdk.app.PayTask
import com.alibaba.fastjson.JSON
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.fastjson.JsonResultUtils
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.activity.PaySuccessActivity
import com.mibevel.rearviewmirror.ui.main.bean.AuthResult
import com.mibevel.rearviewmirror.ui.main.bean.PayResult
import com.mibevel.rearviewmirror.ui.main.widget.dialog.SelectPayDialog
import com.mibevel.rearviewmirror.utils.StatusBarUtils
import com.mibevel.rearviewmirror.utils.StringUtils
import com.mibevel.rearviewmirror.widget.ClearEditText
import com.orhanobut.hawk.Hawk
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.mym.plog.PLog

/**
 * Also acts as the WeChat event handler: api.handleIntent delivers results to onReq and onResp
 * here.
 */
class WXPayEntryActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener, IWXAPIEventHandler {

    /**
     * Supplies the layout id for BaseActivity to inflate; the PLog call has no effect on the
     * result.
     */
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_buy_insurance
    }

    /**
     * Created in process; the non-null assertions in onNewIntent and getOrderInfo throw if either
     * runs before that.
     */
    private var api: IWXAPI? = null
    /**
     * Order fields that getOrderInfo serializes to JSON; productType is kept in sync with the
     * checkboxes and removed when none is checked.
     */
    val orderMap = ArrayMap<String, String>()
    /**
     * Query parameters for the signing request: paymentMethod comes from the RxBus event, and
     * orderNumber comes from the save-order response.
     */
    val signArrayMap = ArrayMap<String, Any>()
    /**
     * Value of Message.what that routes a payV2 result in mHandler; SDK_AUTH_FLAG likewise selects
     * the auth branch.
     */
    private val SDK_PAY_FLAG = 1
    private val SDK_AUTH_FLAG = 2

    /**
     * Replaces the stored intent and passes it to the WeChat API, so that a result delivered while
     * this activity already exists reaches onResp.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    /**
     * Order matters: api is created before handleIntent is called with the launching intent, and
     * the RxBus subscription is registered before any payment dialog can post to it.
     */
    override fun process(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.img_buy_insurance_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_buy_insurance_commit).setOnClickListener(this)
        StatusBarUtils.setStatusBarColor(activity, R.color.white)
        StatusBarUtils.setStatusBarLightMode(activity)
        findViewById<CheckBox>(R.id.cbx_buy_insurance_price_200).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.cbx_buy_insurance_price_400).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.cbx_buy_insurance_price_600).setOnCheckedChangeListener(this)
        // Defaults the order to product type 1 before the user touches any checkbox, so commit
        // passes its check at once.
        orderMap["productType"] = "1"//产品类型
        orderMap["paymentMoney"] = "0.01"
        val arrayMap = ArrayMap<String,Any>()
        // Builds the user-details query from the VIN stored with Hawk.
        arrayMap["vin"] = Hawk.get(PrefConstant.USER_VIN)
        getUserMessage(arrayMap)
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER")
        api!!.handleIntent(intent, this@WXPayEntryActivity)
        initObserve()
    }

    private fun initObserve() {
        RxBus.observe(RxBusConstant.PAY_SELECT, String::class.java)
                .`as`(RxUtils.bindLifecycle<String>(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : Consumer<String> {
                    // Runs on each payment-method event until ON_DESTROY; the user fields are read
                    // from Hawk again each time, so the latest stored values are sent.
                    override fun accept(paymentMethod: String) {
                        orderMap["vin"] = Hawk.get(PrefConstant.USER_VIN)
                        orderMap["imei"] = Hawk.get(PrefConstant.USER_IMEI)
                        orderMap["phone"] = Hawk.get(PrefConstant.USER_PHONE)
                        orderMap["payChannel"] = "1"//支付渠道
                        orderMap["source"] = "1"//来源
                        orderMap["status"] = "1"//状态
                        // Must be set before getOrderInfo, whose success path asserts this key is
                        // present.
                        signArrayMap["paymentMethod"] = paymentMethod; //支付方式
                        getOrderInfo(orderMap)
                    }
                })
    }

    /**
     * The commit button only opens the payment dialog; the order is actually placed when that
     * dialog's choice arrives through initObserve.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.img_buy_insurance_back -> finish()
            R.id.tv_buy_insurance_commit ->{
                // Blocks commit while no product is selected, which happens when the checked box
                // is unchecked and its else branch removes productType.
                if(orderMap["productType"]==null||orderMap["productType"]!!.isBlank()){
                    ToastUtils.show("请选择产品类型")
                    return
                }
                SelectPayDialog(this, R.style.dl_center).show()
            }
        }
    }

    /**
     * Keeps the three boxes mutually exclusive. Unchecking another box fires this listener again
     * with isChecked false, and that call removes productType; for example, checking 400 while 200
     * is checked removes the key, and it is set back to 2 only because the assignment comes after
     * the unchecking.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when(buttonView?.id){
            R.id.cbx_buy_insurance_price_200 ->{
                if(isChecked){
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_200).isChecked = true
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_400).isChecked = false
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_600).isChecked = false
                    findViewById<TextView>(R.id.tv_buy_insurance_baseprice).text = "价格：￥200元"
                    orderMap["productType"] = "1"//产品类型
                }else{
                    // The box is already unchecked here, so this assignment triggers no further
                    // callback.
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_200).isChecked = false
                    orderMap.remove("productType")
                }
            }
            R.id.cbx_buy_insurance_price_400 ->{
                if(isChecked){
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_200).isChecked = false
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_400).isChecked = true
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_600).isChecked = false
                    orderMap["productType"] = "2"
                    findViewById<TextView>(R.id.tv_buy_insurance_baseprice).text = "价格：￥400元"
                }else{
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_400).isChecked = false
                    orderMap.remove("productType")
                }
            }
            R.id.cbx_buy_insurance_price_600 ->{
                if(isChecked){
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_200).isChecked = false
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_400).isChecked = false
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_600).isChecked = true
                    findViewById<TextView>(R.id.tv_buy_insurance_baseprice).text = "价格：￥600元"
                    orderMap["productType"] = "3"//产品类型
                }else{
                    findViewById<CheckBox>(R.id.cbx_buy_insurance_price_600).isChecked = false
                    orderMap.remove("productType")
                }
            }
        }
    }

    /**
     * Shows a progress dialog, fetches the user's details and fills the form on the main thread;
     * the request is dropped at ON_DESTROY, and both outcomes dismiss the dialog.
     */
    fun getUserMessage(array: ArrayMap<String, Any>){
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        Api.getRequest(UrlHelper.ROBBERSECURITY_GETUSERMESSAGE,
                array)
                .compose(RxHelper.io2mainSingle<ApiResp<String>>())
                .`as`(RxUtils.bindLifecycle<ApiResp<String>>(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        val jsonResultHelper = JsonResultUtils.helper(apiResp.data)
                        // The frame number field comes from the locally stored VIN, not from the
                        // response.
                        findViewById<ClearEditText>(R.id.cedt_buy_insurance_framenumber).setText(Hawk.get<String>(PrefConstant.USER_VIN))
                        findViewById<ClearEditText>(R.id.cedt_buy_insurance_name).setText(jsonResultHelper.getContentByKey("userName"))
                        findViewById<ClearEditText>(R.id.cedt_buy_insurance_idcard).setText(jsonResultHelper.getContentByKey("identity"))
                        findViewById<ClearEditText>(R.id.cedt_buy_insurance_carnumber).setText(jsonResultHelper.getContentByKey("license"))
                        findViewById<ClearEditText>(R.id.cedt_buy_insurance_phone).setText(jsonResultHelper.getContentByKey("contactNumber"))
                        // Maps identityType codes 1 through 7 to an ID document label; any other
                        // value, or a missing one, leaves the label as the layout set it.
                        if(jsonResultHelper.getContentByKey("identityType").equals("1")){
                            findViewById<TextView>(R.id.cedt_buy_insurance_idtype).setText("身份证")
                        }else if(jsonResultHelper.getContentByKey("identityType").equals("2")){
                            findViewById<TextView>(R.id.cedt_buy_insurance_idtype).setText("统一社会信用代码")
                        }else if(jsonResultHelper.getContentByKey("identityType").equals("3")){
                            findViewById<TextView>(R.id.cedt_buy_insurance_idtype).setText("港澳居民来往内地通行证")
                        }else if(jsonResultHelper.getContentByKey("identityType").equals("4")){
                            findViewById<TextView>(R.id.cedt_buy_insurance_idtype).setText("护照")
                        }else if(jsonResultHelper.getContentByKey("identityType").equals("5")){
                            findViewById<TextView>(R.id.cedt_buy_insurance_idtype).setText("军官证")
                        }else if(jsonResultHelper.getContentByKey("identityType").equals("6")){
                            findViewById<TextView>(R.id.cedt_buy_insurance_idtype).setText("警官证")
                        }else if(jsonResultHelper.getContentByKey("identityType").equals("7")){
                            findViewById<TextView>(R.id.cedt_buy_insurance_idtype).setText("台湾居民来往大陆通行证")
                        }
                    }
                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })
    }

    /**
     * Uses the same request pattern as getUserMessage, but both outcomes only dismiss the progress
     * dialog and the response content is not read.
     */
    fun getOrderResult(array: ArrayMap<String, Any>){
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        Api.getRequest(UrlHelper.ROBBERSECURITY_GETPAYRESULT,
                array)
                .compose(RxHelper.io2mainSingle<ApiResp<String>>())
                .`as`(RxUtils.bindLifecycle<ApiResp<String>>(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {

                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })
    }
    /**
     * 保存订单，获取订单签名信息后发起支付
     */
    fun getOrderInfo(array: ArrayMap<String, String>){
        // The dialog stays up across both chained requests and is dismissed by whichever observer
        // callback ends the chain.
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        // Posts the order as a JSON body; on success, the response's orderNumber becomes input to
        // the second request.
        Api.postRequest(UrlHelper.ROBBERSECURITY_SAVEROBBERSECURITY,
                JSON.toJSONString(array))
                .subscribeOn(Schedulers.io())
                .flatMap { apiResp ->
                    if (apiResp.status.equals("FAILED")) {
                        // Passes the failed response downstream unchanged, so the observer handles
                        // it and no signing request is made.
                        Single.just(apiResp)
                    } else {
                        val jsonResultHelper = JsonResultUtils.helper(apiResp.data)
                        // Written into shared state, so the signing request carries both this
                        // orderNumber and the paymentMethod set by the RxBus event.
                        signArrayMap["orderNumber"] = jsonResultHelper.getContentByKey("orderNumber")
                        Api.getRequest(UrlHelper.ROBBERSECURITY_GETORDERMESSAGEOFSN,
                                signArrayMap)
                                .subscribeOn(Schedulers.io())
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(RxUtils.bindLifecycle<ApiResp<String>>(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    // Runs on the main thread because of observeOn; orderInfo is the signing
                    // payload under the data key of the response.
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        val orderInfo = JsonResultUtils.helper(apiResp.data).getContentByKey("data")
                        // A payment method of 2 selects Alipay; any other value selects WeChat
                        // Pay.
                        if(signArrayMap["paymentMethod"]!!.equals("2")) {
                            // payV2 blocks until Alipay finishes, so it runs on a new thread, and
                            // its result map is posted to mHandler to reach the main thread.
                            val payRunnable = Runnable {
                                val alipay = PayTask(activity)
                                val result = alipay.payV2(orderInfo, true)

                                val msg = Message()
                                msg.what = SDK_PAY_FLAG
                                msg.obj = result
                                mHandler.sendMessage(msg)
                            }
                            val payThread = Thread(payRunnable)
                            payThread.start()
                        }else{
                            // The WeChat signing data arrives as a query string; it is converted
                            // to JSON so its fields can be read by key.
                            val json = StringUtils.getJsonStrByQueryUrl(orderInfo)
                            val helper = JsonResultUtils.helper(json)
                            val req = PayReq()
                            req.appId = helper.getContentByKey("appid")
                            req.partnerId = helper.getContentByKey("partnerid")
                            req.prepayId = helper.getContentByKey("prepayid")
                            req.packageValue = "Sign=WXPay"
                            req.nonceStr = helper.getContentByKey("noncestr")
                            req.timeStamp = helper.getContentByKey("timestamp")
                            req.sign = helper.getContentByKey("sign")
                            // Opens WeChat; the outcome comes back through handleIntent to onResp
                            // rather than to this call.
                            api!!.sendReq(req)
                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })
    }

    /**
     * Created while the activity is constructed, so it handles messages on that thread's looper,
     * the main thread, where starting activities and showing toasts is done.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when(msg.what){
                SDK_PAY_FLAG ->{
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    // payV2 接口的结果信息
                    payResult.result

                    // Only resultStatus decides the outcome; the result field read above is not
                    // used.
                    val resultStatus = payResult.resultStatus

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Cleared after success, so a later getOrderInfo needs a new RxBus event
                        // to set the method again before its assertion.
                        signArrayMap.remove("paymentMethod")
                        ActivityUtils.startActivity(activity, PaySuccessActivity::class.java)
                    } else {
                        // Any status other than 9000 is shown as a cancelled payment, including
                        // failures.
                        ToastUtils.show("取消支付")
                    }
                }
                // Success here needs both status 9000 and result code 200, but that branch takes
                // no action.
                SDK_AUTH_FLAG ->{
                    @Suppress("UNCHECKED_CAST")
                    val authResult = AuthResult(msg.obj as Map<String, String>, true)
                    val resultStatus = authResult.resultStatus

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.resultCode, "200")) {
                        // 授权成功，暂无后续处理
                    }
                }
            }
        }
    }
    /**
     * Requests from WeChat need no handling on this screen.
     */
    override fun onReq(req: BaseReq?) {
    }

    /**
     * Logs every response, but acts only on type 5: error code 0 opens the success screen, -1
     * shows a payment error toast, and any other code is shown as a user cancellation.
     */
    override fun onResp(resp: BaseResp?) {
        PLog.e(JsonUtils.toJson(resp))
        if(resp!!.type == 5){
            if(resp.errCode==0)ActivityUtils.startActivity(activity, PaySuccessActivity::class.java)
            else if(resp.errCode==-1)ToastUtils.show("支付错误")
            else ToastUtils.show("用户取消")
        }
    }

}
