/*
 * Scans a QR code and binds the device it names to the user. process builds the QRCodeSupport and
 * registers this activity as its listener. onResume requests the camera permission and starts
 * scanning only when it is granted, while onPause always stops it. onScanResult extracts imei and
 * vin and passes them with the stored phone to bandDevice, which posts them and, on success, saves
 * the device and closes the screen.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.car.cloud.Type
import com.car.control.cloud.CloudConfig
import com.engine.sdk.library.zxing.QRCodeSupport
import com.engine.sdk.library.zxing.view.FinderViewStyle2
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.fastjson.JsonResultUtils
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.orhanobut.hawk.Hawk
import com.tbruyelle.rxpermissions2.RxPermissions
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import io.reactivex.functions.Consumer

import org.mym.plog.PLog

/**
 * Describe:扫描二维码界面
 */
class ScanQRCodeActivity : BaseActivity(), QRCodeSupport.OnScanResultListener, View.OnClickListener {

    /**
     * Set in process; onResume and onPause dereference it with !!, so it must be assigned before
     * either runs.
     */
    private var mQRCodeSupport: QRCodeSupport? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_scan_qrcode_back -> {
                finish()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // A new RxPermissions is made on every resume, so returning to the screen asks again if
        // the permission is still missing.
        val rxPermissions = RxPermissions(this)
        rxPermissions
            .request(Manifest.permission.CAMERA)
            .`as`(RxUtils.bindLifecycle(this))
            .subscribe(object : Consumer<Boolean> {
                override fun accept(granted: Boolean?) {
                    if (granted!!) {
                        mQRCodeSupport!!.onResume()
                    } else {
                        // Denial only shows a toast; scanning waits for a later resume in which
                        // the permission is granted.
                        ToastUtils.show("拒绝权限")
                    }
                }
            })

    }

    override fun onPause() {
        super.onPause()
        mQRCodeSupport!!.onPause()
    }

    override fun loadContentLayout(): Int {
        return R.layout.activity_scan_qrcode
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        mQRCodeSupport = QRCodeSupport(
            findViewById<SurfaceView>(R.id.sfv_scan_qrcode),
            findViewById<FinderViewStyle2>(R.id.findview_scan_qrcode),
            activity
        )
        mQRCodeSupport!!.setScanResultListener(this)
        findViewById<ImageView>(R.id.img_scan_qrcode_back).setOnClickListener(this)
    }

    override fun onScanResult(notNullResult: String, resultBytes: ByteArray) {
        Log.e("notNullResult", notNullResult)
        var result: List<String>
        if (notNullResult.isNotEmpty()) {
            if (notNullResult.contains("&")) {
                result = notNullResult.split("&")
            } else {
                return
            }
            // Example: "x&imei=123&vin=ABC" splits into three parts, passes these checks and
            // yields imei "123" and vin "ABC".
            if (result[1].isNotBlank() && result.size > 2) {
                // Binding only happens when the second part names the imei and the third has at
                // least four characters. Otherwise the scan result is dropped.
                if (result[1].contains("imei=") && result[2].length >= 4) {
                    // The first five characters, the length of "imei=", are dropped; the check
                    // above only needs "imei=" somewhere in the part, not at its start.
                    val imei = result[1].substring(5)
                    // The first four characters of the third part are dropped, which the length
                    // check keeps in range.
                    val vin = result[2].substring(4)
                    Log.e("notNullResult", imei)
                    Log.e("notNullResult", vin)
                    val arrayMap = ArrayMap<String, Any?>()
                    arrayMap["phone"] = Hawk.get<String>(PrefConstant.USER_PHONE)
                    arrayMap["imei"] = imei
                    arrayMap["vin"] = vin
                    bandDevice(arrayMap)
                }
            }
        }
    }

    /**
     * Sends the map as a JSON body; the map's imei and vin are read again on success, so they must
     * be in it.
     */
    fun bandDevice(array: ArrayMap<String, Any?>) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        Api.postRequest(
            UrlHelper.BANDDEVICE,
            JsonUtils.toJson(array)
        )
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    val jsonResultHelper = JsonResultUtils.helper(apiResp.data)
                    // Only SUCCEED stores anything; another status just dismisses the dialog and
                    // leaves the scanner screen open.
                    if (apiResp.status == "SUCCEED") {
                        Hawk.put(PrefConstant.USER_IMEI, array["imei"])
                        Hawk.put(PrefConstant.USER_VIN, array["vin"])
                        Hawk.put(PrefConstant.CPU_ID, jsonResultHelper.getContentByKey("cpuId"))
                        // Posted after the three keys are saved, so a subscriber reading them sees
                        // the new values.
                        RxBus.post(RxBusConstant.REFRESH_DEVICES, "SUCCESS")

                        //将当前设备保存为本地默认设备
                        if (!TextUtils.isEmpty(Hawk.get(PrefConstant.CPU_ID))) {
                            val cs = CloudConfig.getCloudStorage()
                            if (cs != null) {
                                val device = Type.DeviceInfo();
                                device.serial = Hawk.get(PrefConstant.CPU_ID)
                                cs.saveDefaultDevice(device)
                            }
                        }
                        finish()
                        ToastUtils.show("绑定成功")
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })
    }


}
