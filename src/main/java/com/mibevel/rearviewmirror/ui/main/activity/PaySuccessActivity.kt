/*
 * Shown after a payment. From here the user can go back, open MainActivity, or look up the
 * insurance order. The query reads the phone and IMEI that Hawk stores under PrefConstant keys,
 * and sends them to the order endpoint. A "SUCCEED" reply opens InsuranceDetailActivity with the
 * response data, and any other outcome only closes the progress dialog.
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
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.IntentConstant
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils

import kotlinx.android.synthetic.main.activity_pay_success.*

import org.mym.plog.PLog

class PaySuccessActivity : BaseActivity(), View.OnClickListener {
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_pay_success
    }

    override fun process(savedInstanceState: Bundle?) {
        img_pay_success_back.setOnClickListener(this)
        btn_pay_success_query.setOnClickListener(this)
        btn_pay_success_back.setOnClickListener(this)

        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_pay_success_query ->{
                var getArray = ArrayMap<String, Any>()
                // Both values come from local Hawk storage, not from this screen, so they must
                // have been saved earlier.
                getArray.put("phone", Hawk.get(PrefConstant.USER_PHONE))
                getArray.put("imei", Hawk.get(PrefConstant.USER_IMEI))
                getInsuranceDetail(getArray)
            }
            R.id.btn_pay_success_back ->{
                // No finish() is called here, so this branch does not close this screen.
                ActivityUtils.startActivity(activity, MainActivity::class.java)
            }
            R.id.img_pay_success_back ->{
                finish()
            }
        }
    }

    fun getInsuranceDetail(array: ArrayMap<String, Any>) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        // The request is bound to ON_DESTROY, so its callbacks do not run after the activity is
        // destroyed.
        Api.getRequest(UrlHelper.ROBBERSECURITY_GETROBBERORDER, array).compose(RxHelper.io2mainSingle()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY)!!).subscribe(object : ApiSingleObserver<String?>() {
            override fun onApiSuccess(apiResp: ApiResp<String?>) {
                if (apiResp.status == "SUCCEED"){
                    val bundle = Bundle()
                    // The response data is passed on as the raw String under IntentConstant.BEAN,
                    // without being parsed here.
                    bundle.putString(IntentConstant.BEAN, apiResp.data)
                    ActivityUtils.startActivity(activity,bundle, InsuranceDetailActivity::class.java)
                }
                // The dialog is dismissed after the detail screen is launched. On a non-"SUCCEED"
                // status, nothing else happens.
                DialogUtils.dismissProgressDialog()
            }

            override fun onApiFailure(apiResp: ApiResp<String?>) {
                DialogUtils.dismissProgressDialog()
            }
        })
    }
}
