/*
 * Builds the personal profile screen, showing the user's avatar, nickname and points total, and
 * turns taps into navigation or a daily sign-in. process wires the click listeners, loads the
 * profile through getUserDetail with a phone-keyed map, then hands the same map to initObserve so
 * an avatar change can reload it. getUserDetail chains a sign-status check with a user-info
 * request. postSign posts a sign-in record and adds the returned points to the shown total. The
 * text of tv_main_home_sign is shared state: getUserDetail and postSign set it, and onClick reads
 * it to block repeat sign-ins.
 */
package com.mibevel.rearviewmirror.ui.main.fragment

import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import androidx.lifecycle.Lifecycle
import com.alibaba.fastjson.JSON
import com.car.control.CarControlActivity
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.engine.sdk.utils.fastjson.JsonResultUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseFragment
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.activity.MydeviceActivity
import com.mibevel.rearviewmirror.ui.main.activity.PersonalInfoActivity
import com.mibevel.rearviewmirror.ui.main.activity.SettingActivity
import com.mibevel.rearviewmirror.ui.main.widget.dialog.SignDialog
import com.mibevel.rearviewmirror.ui.map.activity.MyScoreActivity
import com.mibevel.rearviewmirror.utils.GlideUtils
import com.mibevel.rearviewmirror.utils.StatusBarUtils
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_personal.*
import org.mym.plog.PLog

class PersonalFragment : BaseFragment(), View.OnClickListener {

    /**
     * Created on the first successful sign-in and reused for every later one.
     */
    var signDialog: SignDialog? = null
    override fun loadContentLayout(): Int = R.layout.fragment_personal

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtils.setStatusBarColor(activity, R.color.white)
        StatusBarUtils.setStatusBarLightMode(activity)
        tv_personal_device_detail.setOnClickListener(this)
        tv_personal_setting.setOnClickListener(this)
        tv_personal_myscore.setOnClickListener(this)
        img_personal_head.setOnClickListener(this)
        img_personal_integral.setOnClickListener(this)
        tv_personal_setting_car.setOnClickListener(this)
        tv_personal_setting_monitor.setOnClickListener(this)
        // This one map instance is kept by initObserve, so every refetch after a head change sends
        // the phone read here.
        val arrayMap: ArrayMap<String, Any> = ArrayMap()
        arrayMap["phone"] = Hawk.get(PrefConstant.USER_PHONE)
        getUserDetail(arrayMap)
        initObserve(arrayMap)
    }

    /**
     * A nickname event writes the text directly, with no request. A head event reruns the whole
     * getUserDetail chain, which also rechecks sign status.
     */
    private fun initObserve(arrayMap: ArrayMap<String, Any>) {
        //昵称修改监听
        RxBus.observe(RxBusConstant.MODIFY_NICKNAME, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe { t -> tv_personal_name.text = t }
        //头像修改监听
        RxBus.observe(RxBusConstant.MODIFY_HEAD, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe { _ -> getUserDetail(arrayMap) }
    }

    /**
     * v may be null, and a null id matches no branch.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_personal_device_detail -> ActivityUtils.startActivity(activity, MydeviceActivity::class.java)
            R.id.tv_personal_setting -> ActivityUtils.startActivity(activity, SettingActivity::class.java)
            R.id.tv_personal_myscore -> {
                val bundle: Bundle = Bundle()
                // The score passed on is whatever the label shows at tap time, for example "0"
                // before the user-info response has arrived.
                val score = tv_personal_myscore.text.toString()
                bundle.putString("SCORE", score)
                ActivityUtils.startActivity(activity, bundle, MyScoreActivity::class.java)
            }
            R.id.img_personal_head -> ActivityUtils.startActivity(activity, PersonalInfoActivity::class.java)
            R.id.img_personal_integral -> {
                // The duplicate check is only this label's text, which getUserDetail or postSign
                // sets to the signed value.
                if (tv_main_home_sign.text == "已签到") {
                    ToastUtils.show("请不要重复签到")
                } else {
                    val arrayMap: ArrayMap<String, Any> = ArrayMap()
                    arrayMap["phone"] = Hawk.get(PrefConstant.USER_PHONE)
                    // Sent as epoch milliseconds from the device clock.
                    arrayMap["signinTime"] = System.currentTimeMillis()
                    postSign(arrayMap)
                }
            }
            R.id.tv_personal_setting_car -> ActivityUtils.startActivity(activity, CarControlActivity::class.java)
            R.id.tv_personal_setting_monitor -> {}
        }
    }

    /**
     * 初始化 用户信息
     */
    fun getUserDetail(array: ArrayMap<String, Any>) {
        PLog.e(JSON.toJSONString(array))
        // Both requests run on the io scheduler. Their results are handled on the main thread so
        // the views can be updated.
        Api.postRequest(UrlHelper.DAILY_BONUS_CHECKSIGNING, JSON.toJSONString(array))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // Only the string "false" switches the label to signed; any other value leaves
                    // the label as it is.
                    if (it.data == "false") {
                        tv_main_home_sign.text = "已签到"
                    }
                }
                .flatMap {
                    val map: ArrayMap<String, Any> = ArrayMap()
                    // The default of "" makes a missing key count as blank, so such users are
                    // looked up by phone instead of by third-party account id.
                    if (Hawk.get<String>(PrefConstant.THIRD_ACCOUNTID, "").isNullOrBlank()) {
                        map["phone"] = Hawk.get(PrefConstant.USER_PHONE)
                    } else {
                        map["thirdAccountId"] = Hawk.get(PrefConstant.THIRD_ACCOUNTID)
                    }
                    Api.getRequest(UrlHelper.PC_GETUSERINFO, map)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(RxUtils.bindLifecycle(this@PersonalFragment, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    // Only the user-info response arrives here. Views change only when the status
                    // is "SUCCEED".
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        if (apiResp.status == "SUCCEED") {
                            val helper = JsonResultHelper(apiResp.data)
                            GlideUtils.load(helper.getContentByKey("pictureUrl"), img_personal_head)
                            if (helper.getContentByKey("nickName").isNullOrBlank()) {
                                tv_personal_name.text = "未设置"
                            } else {
                                tv_personal_name.text = helper.getContentByKey("nickName")
                            }
                            // This uses isNullOrEmpty, so a whitespace-only total is shown as it
                            // is. The nickname uses isNullOrBlank, which is stricter.
                            if (helper.getContentByKey("totalIntegrate").isNullOrEmpty()) {
                                tv_personal_myscore.text = "0"
                            } else {
                                tv_personal_myscore.text = helper.getContentByKey("totalIntegrate")
                            }
                        }

                    }

                    // Failures are ignored, so the labels keep their previous text.
                    override fun onApiFailure(apiResp: ApiResp<String>) {}
                })

    }

    /**
     * 签到请求
     */
    fun postSign(array: ArrayMap<String, Any>) {
        // Both the success and failure callbacks dismiss this dialog.
        DialogUtils.showProgressDialog(activity)
        Api.postRequest(UrlHelper.DAILY_BONUS_SAVESIGNINRECORD, JSON.toJSONString(array))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(RxUtils.bindLifecycle(this@PersonalFragment, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        if (apiResp.status == "SUCCEED") {
                            tv_main_home_sign.text = "已签到"
                            val helper: JsonResultHelper = JsonResultUtils.helper(apiResp.data)
                            if (signDialog == null) {
                                signDialog = SignDialog(requireActivity(), R.style.dl_center)
                            }
                            // Shows the "week" and "integral" fields from the response.
                            signDialog!!.show(helper.getContentByKey("week"), helper.getContentByKey("integral"))
                            //签到增加积分
                            val myscore = tv_personal_myscore.text.toString().toInt()
                            val integral = helper.getContentByKey("integral").toInt()
                            tv_personal_myscore.text = (myscore + integral).toString()
                        }
                    }

                    // On failure the label is left unsigned, so a later tap can post the sign-in
                    // again.
                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        PLog.empty()
                        DialogUtils.dismissProgressDialog()
                    }
                })

    }

}
