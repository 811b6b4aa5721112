/*
 * Shows the insurance purchase screen, which asks the server on open whether the current user can
 * buy, then sets up the purchase button from the answer. On open, process reads the stored phone
 * and IMEI and passes them to getIsCanbuy. The query button sends the same two values to
 * getInsuranceDetail, which hands the returned order string to InsuranceDetailActivity. Each
 * request shows a progress dialog that its callbacks dismiss, and each is bound to the activity's
 * ON_DESTROY event.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Color
import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.alibaba.fastjson.JSON
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.fastjson.JsonResultUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.IntentConstant
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.wxapi.WXPayEntryActivity
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.mym.plog.PLog

class InsuranceActivity : BaseActivity(), View.OnClickListener {

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_insurance
    }

    /**
     * Registers the three click targets. It then starts the purchase check at once, so the next
     * button's state waits on the server reply.
     */
    override fun process(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.img_insurance_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_insurance_next).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_insurance_query).setOnClickListener(this)

        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)

        // The phone and IMEI are read from Hawk storage under the PrefConstant keys. They are the
        // only parameters both server calls send.
        val map: ArrayMap<String, Any> = ArrayMap()
        map["phone"] = Hawk.get(PrefConstant.USER_PHONE)
        map["imei"] = Hawk.get(PrefConstant.USER_IMEI)

        getIsCanbuy(map)


    }

    /**
     * The next button leads to WXPayEntryActivity, whose enabled state getIsCanbuy controls. The
     * query button fetches the order details.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_insurance_back -> finish()

            R.id.tv_insurance_next -> ActivityUtils.startActivity(activity, WXPayEntryActivity::class.java)
            R.id.tv_insurance_query -> {
                val map: ArrayMap<String, Any> = ArrayMap()
                map["phone"] = Hawk.get(PrefConstant.USER_PHONE)
                map["imei"] = Hawk.get(PrefConstant.USER_IMEI)

                getInsuranceDetail(map)
            }
        }
    }

    /*
      获取保险详情
     */
    fun getInsuranceDetail(array: ArrayMap<String, Any>) {
        // The dialog shown here is dismissed in both the success and failure callbacks below.
        DialogUtils.showProgressDialog(activity)

        array.apply {
            PLog.e(JSON.toJSONString(this))
        }

        // Sends a GET request for the user's order, bound to ON_DESTROY so the subscription is
        // tied to this activity's lifetime.
        Api.getRequest(UrlHelper.ROBBERSECURITY_GETROBBERORDER, array)
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle<ApiResp<String>>(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {

                    override fun onApiSuccess(response: ApiResp<String>) {
                        val data = response.data
                        val status = response.status
                        // Only the exact status "SUCCEED" opens the detail screen. It passes the
                        // raw data string under IntentConstant.BEAN, where InsuranceDetailActivity
                        // parses it. Any other status just closes the dialog.
                        if (status == "SUCCEED") {
                            val b = Bundle().apply {
                                putString(IntentConstant.BEAN, data)
                            }
                            ActivityUtils.startActivity(activity, b, InsuranceDetailActivity::class.java)
                        }
                        DialogUtils.dismissProgressDialog()
                    }

                    override fun onApiFailure(response: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })
    }

    /*
      判断当前用户是否可购买
     */
    fun getIsCanbuy(array: ArrayMap<String, Any>) {
        // Parameters are logged as JSON before sending. The dialog is dismissed at the start of
        // either callback.
        DialogUtils.showProgressDialog(activity)

        array.apply {
            PLog.e(JSON.toJSONString(this))
        }

        Api.getRequest(UrlHelper.ROBBERSECURITY_CHECKUSERCANBUY, array)
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle<ApiResp<String>>(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {

                    // Parses the response data as JSON and picks the button state from its
                    // "status" field.
                    override fun onApiSuccess(response: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        val data = response.data
                        val helper = JsonResultUtils.helper(data)

                        when {
                            // A "status" of "1" is the only case that enables the next button.
                            helper.getContentByKey("status") == "1" -> {
                                findViewById<TextView>(R.id.tv_insurance_next).isEnabled = true
                            }
                            // A "status" of "2" shows the countdown label and keeps the next
                            // button disabled. Both "nowTime" and "createTime" must be in
                            // "yyyy-MM-dd HH:mm:ss" form for the parse to succeed.
                            helper.getContentByKey("status") == "2" -> {
                                findViewById<TextView>(R.id.tv_insurance_next_countdown).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tv_insurance_next_countdown).isEnabled = false

                                var format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                                var nowTime = DateTime.parse(helper.getContentByKey("nowTime"), format).millis
                                var createTime = DateTime.parse(helper.getContentByKey("createTime"), format).millis
                                // The millisecond gap between the two times is turned into whole
                                // seconds and then split into days, hours and minutes. For
                                // example, 90061 s gives 90061/86400 = 1 day, then 3661/3600 = 1
                                // hour, then 61/60 = 1 minute, and the leftover seconds are
                                // dropped.
                                var dates = (nowTime - createTime) / 1000

                                val days = dates / (60 * 60 * 24)
                                val houres = dates % (60 * 60 * 24) / (60 * 60)
                                val min = dates % (60 * 60 * 24) % (60 * 60) / 60

                                findViewById<TextView>(R.id.tv_insurance_next_countdown).text = days.toString() + "天" + houres + "小时" + min + "分后可以购买"

                                findViewById<TextView>(R.id.tv_insurance_next).isEnabled = false

                            }
                            else -> {
                                findViewById<TextView>(R.id.tv_insurance_next).text = "您已购买"
                                findViewById<TextView>(R.id.tv_insurance_next).isEnabled = false

                            }
                        }
                    }

                    // If the request fails, the next button is disabled, so purchase stays
                    // blocked.
                    override fun onApiFailure(response: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        findViewById<TextView>(R.id.tv_insurance_next).isEnabled = false
                    }
                })
    }


}
