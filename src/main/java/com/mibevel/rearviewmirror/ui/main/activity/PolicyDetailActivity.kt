/*
 * Shows the details of one policy: process reads a code number from the launching intent, stores
 * it in arrayMap and passes that map as query parameters to getScenerriskDetail, which fills five
 * text fields once the server answers. The status label is set from the intent's flag alone, and
 * tapping the back image closes the screen.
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
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.wtuadn.rxbus.RxUtils

import org.mym.plog.PLog

class PolicyDetailActivity : BaseActivity(), View.OnClickListener {
    /**
     * Request parameters for the detail call; only the codeNumber key is put here, and a missing
     * extra leaves its value null.
     */
    var arrayMap: ArrayMap<String, Any?> = ArrayMap()
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_policy_detail
    }

    override fun process(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.img_policy_detail_back).setOnClickListener(this)
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)

        arrayMap["codeNumber"] = intent.getStringExtra("codeNumber")
        // The request starts before the flag check below, so the status text changes right away,
        // not after the reply arrives.
        getScenerriskDetail(arrayMap)

        // Only the exact value "fail" changes the label; the success handler never writes the
        // status view, so this text stays.
        if (intent.getStringExtra("flag")!! == "fail") {
            findViewById<TextView>(R.id.tv_policy_detail_status).text = "已失效"
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_policy_detail_back -> {
                finish()
            }
        }
    }


    fun getScenerriskDetail(array: ArrayMap<String, Any?>) {
        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        // A progress dialog is opened first, and both callbacks below dismiss it.
        Api.getRequest(
            UrlHelper.SCENERISK_GETSCENERISKPOLICYDETAIL, array
        )
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    // Any status other than SUCCEED leaves the fields as the layout defines them,
                    // with no message shown.
                    if (apiResp.status == "SUCCEED") {
                        val jsonResultHelper = JsonResultHelper(apiResp.data)
                        findViewById<TextView>(R.id.tv_policy_detail_no).text =
                            jsonResultHelper.getContentByKey("policyNumber")
                        findViewById<TextView>(R.id.tv_policy_detail_carnumber).text =
                            jsonResultHelper.getContentByKey("plate")
                        findViewById<TextView>(R.id.tv_policy_detail_starttime).text =
                            jsonResultHelper.getContentByKey("startTime")
                        findViewById<TextView>(R.id.tv_policy_detail_endtime).text =
                            jsonResultHelper.getContentByKey("endTime")
                        // The view with the carsystem id receives the policyHolder value.
                        findViewById<TextView>(R.id.tv_policy_detail_carsystem).text =
                            jsonResultHelper.getContentByKey("policyHolder")

                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })

    }


}
