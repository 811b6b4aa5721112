/*
 * Shows one scene-risk order, identified by the "codeNumber" intent extra. process wires the click
 * handlers, copies that extra into arrayMap and calls getScenerriskDetail. That method sends the
 * extra to SCENERISK_GETSCENERISKPOLICYDETAIL behind a progress dialog and, on a "SUCCEED" status,
 * fills the detail TextViews from the JSON data. Taps open a lazily built CallDialog, forward the
 * same extras to PolicyDetailActivity, or close the screen.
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
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.widget.dialog.CallDialog
import com.wtuadn.rxbus.RxUtils

import org.mym.plog.PLog

class ScenesorderDetailActivity : BaseActivity(), View.OnClickListener {
    var callDialog: CallDialog? = null
    /**
     * Request parameters for the detail call; process puts the single "codeNumber" entry here
     * before the request is sent.
     */
    var arrayMap = ArrayMap<String, Any>()

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_scenesorder_detail
    }

    override fun process(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.img_scenesorder_detail_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_scenesorder_detail_query).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_scenesorder_detail_contact).setOnClickListener(this)
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        // The order number from the launching intent is both the only request parameter and the
        // text of the order-number field below.
        arrayMap["codeNumber"] = intent.getStringExtra("codeNumber")
        findViewById<TextView>(R.id.tv_scenesorder_detail_orderno).text = intent.getStringExtra("codeNumber")
        getScenerriskDetail(arrayMap)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_scenesorder_detail_contact -> {
                // Built on the first contact tap and reused on later taps, so one dialog instance
                // serves the whole activity.
                if (callDialog == null) callDialog = CallDialog(activity, R.style.dl_center)
                callDialog!!.show()
            }
            // Passes the whole extras bundle on, so PolicyDetailActivity receives the same
            // codeNumber.
            R.id.tv_scenesorder_detail_query -> ActivityUtils.startActivity(activity, intent.extras, PolicyDetailActivity::class.java)
            R.id.img_scenesorder_detail_back -> finish()
        }
    }

    fun getScenerriskDetail(array: ArrayMap<String, Any>) {

        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        // The Single is bound to ON_DESTROY through RxUtils.bindLifecycle, tying the request to
        // this activity's lifetime.
        Api.getRequest(UrlHelper.SCENERISK_GETSCENERISKPOLICYDETAIL, array)
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    // Dismissed on both the success and failure paths, so the progress dialog
                    // shown before the request closes whatever the outcome.
                    DialogUtils.dismissProgressDialog()

                    // Any other status leaves every detail field as the layout defines it.
                    if (apiResp.status == "SUCCEED") {
                        val jsonResultHelper = JsonResultHelper(apiResp.data)
                        findViewById<TextView>(R.id.tv_scenesorder_detail_name).text = jsonResultHelper.getContentByKey("opProductName")
                        findViewById<TextView>(R.id.tv_scenesorder_detail_carno).text = jsonResultHelper.getContentByKey("plate")
                        // Keeps characters 0 to 15 of the start time; the value needs at least 16
                        // characters, otherwise substring throws. The end time below is cut the
                        // same way.
                        findViewById<TextView>(R.id.tv_scenesorder_detail_date).text = jsonResultHelper.getContentByKey("startTime").toString().substring(0, 16)
                        findViewById<TextView>(R.id.tv_scenesorder_detail_enddate).text = jsonResultHelper.getContentByKey("endTime").toString().substring(0, 16)
                        findViewById<TextView>(R.id.tv_scenesorder_detail_creattime).text =
                            jsonResultHelper.getContentByKey("createTime")
                        findViewById<TextView>(R.id.tv_scenesorder_detail_paytime).text = jsonResultHelper.getContentByKey("payTime")
                        findViewById<TextView>(R.id.tv_scenesorder_detail_payamount).text =
                            jsonResultHelper.getContentByKey("actualAmount") + "元"
                        // The total shows the same actualAmount as the paid amount, with the yuan
                        // sign appended.
                        findViewById<TextView>(R.id.tv_scenesorder_detail_total).text =
                            jsonResultHelper.getContentByKey("actualAmount") + "元"
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })

    }
}
