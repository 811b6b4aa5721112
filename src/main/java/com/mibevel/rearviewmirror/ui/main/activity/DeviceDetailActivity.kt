/*
 * Shows the details of one bound device, chosen by the "imei" intent extra. The user can unbind
 * the device or make it the current one. process fetches the details from the server behind a
 * progress dialog and fills the text views on success. Switching copies the vin, imei and cpuId
 * extras into Hawk as the current device and announces this on RxBus. The subscription is scoped
 * with AutoDispose to ON_DESTROY.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.os.Bundle
import android.util.ArrayMap
import android.view.View

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.orhanobut.hawk.Hawk
import com.uber.autodispose.SingleSubscribeProxy
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import kotlinx.android.synthetic.main.activity_device_detail.*

import org.joda.time.DateTime
import org.mym.plog.PLog

class DeviceDetailActivity : BaseActivity(), View.OnClickListener {
    val jsonResultHelper: JsonResultHelper? = null
    /**
     * Request parameters; only "imei" is ever put, and the map is sent unchanged as the query.
     */
    var arrayMap: ArrayMap<String, Any?> = ArrayMap<String, Any?>()
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_device_detail
    }

    override fun process(savedInstanceState: Bundle?) {
        img_device_detail_back.setOnClickListener(this)
        tv_device_detail_unbind.setOnClickListener(this)
        btn_device_detail_switch.setOnClickListener(this)

        arrayMap.put("imei", intent.getStringExtra("imei"))
        getDeviceDetail(arrayMap)
        // If this device is already the current one, the switch button is hidden and the status
        // label is shown. With no stored IMEI the default "" is compared: a real IMEI extra
        // differs from it, so the button shows. A null extra also differs from "", so the button
        // shows then too.
        if (Hawk.get<String>(PrefConstant.USER_IMEI, "") == intent.getStringExtra("imei")) {
            btn_device_detail_switch.visibility = View.GONE
            tv_device_detail_status.visibility = View.VISIBLE
        }else{
            tv_device_detail_status.visibility = View.GONE
        }
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_device_detail_back -> finish()
            R.id.tv_device_detail_unbind -> {
                val bundle = Bundle()
                bundle.putString("imei", intent.getStringExtra("imei"))
                // Passes the same IMEI on to UnbindDeviceActivity; this screen stays open
                // underneath.
                ActivityUtils.startActivity(activity, bundle, UnbindDeviceActivity::class.java)
            }
            R.id.btn_device_detail_switch -> {
                ToastUtils.show("切换成功")
                // The keys are written before the post, so any subscriber that reads them while
                // handling REFRESH_DEVICES sees the new device.
                Hawk.put(PrefConstant.USER_VIN, intent.getStringExtra("vin"))
                Hawk.put(PrefConstant.USER_IMEI, intent.getStringExtra("imei"))
                Hawk.put(PrefConstant.CPU_ID, intent.getStringExtra("cpuId"))
                RxBus.post(RxBusConstant.REFRESH_DEVICES, "SUCCESS")
                finish()
            }
        }
    }

    fun getDeviceDetail(array: ArrayMap<String, Any?>) {
        PLog.e(JSON.toJSONString(array))
        // The dialog opened here is dismissed on both the success path and the failure path.
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.DEVICE_GETDEVICE, array)
                .compose<ApiResp<String>>(RxHelper.io2mainSingle())
                .`as`<SingleSubscribeProxy<ApiResp<String>>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        // Only the status "SUCCEED" fills the views. Any other status just closes
                        // the dialog and leaves the fields as they were in the layout.
                        if(apiResp.status =="SUCCEED") {
                            val jsonResultHelper = JsonResultHelper(apiResp.data)
                            // bindTime is taken as milliseconds since the epoch, which is what
                            // DateTime(long) expects. It is formatted as yyyy-MM-dd in the default
                            // time zone, and a non-numeric value makes toLong throw.
                            val time = jsonResultHelper.getContentByKey("bindTime").toLong()
                            val dateTime = DateTime(time)
                            tv_device_detail_bindingtime.text = dateTime.toString("yyyy-MM-dd")
                            tv_device_detail_brand.text = jsonResultHelper.getContentByKey("brandName")
                            tv_device_detail_carsystem.text = jsonResultHelper.getContentByKey("seriesName")
                            tv_device_detail_model.text = jsonResultHelper.getContentByKey("modelName")
                            tv_device_detail_carnumber.text = jsonResultHelper.getContentByKey("licensePlate")
                            tv_device_detail_devicenumber.text = jsonResultHelper.getContentByKey("imei")
                        }


                    }

                    // A failure only closes the dialog; no message is shown and the views keep
                    // their layout text.
                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })
    }
}
