/*
 * Lets the user change the nickname. The trimmed entry is checked for blankness, then a request
 * map keyed by either the third-party account id or the phone number is built and posted as JSON.
 * On success the screen shows a toast, posts the new name on RxBus under MODIFY_NICKNAME and
 * closes. The progress dialog is shown before the request and dismissed in both callbacks.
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
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.ToastUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_modify_nick.*
import org.mym.plog.PLog

class ModifyNickActivity : BaseActivity(), View.OnClickListener {
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_modify_nick
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)

        img_modify_nick_back.setOnClickListener(this)
        tv_modify_nick_commit.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_modify_nick_back -> {
                finish()
            }
            R.id.tv_modify_nick_commit -> {
                // Trimmed first, so an entry of only spaces counts as blank and shows a prompt
                // instead of being sent.
                val nickName = cedt_modify_nick_nickname.text.toString().trim()
                if (nickName.isBlank()) {
                    ToastUtils.show("请输入昵称")
                    return
                }

                val array = ArrayMap<String, Any>()
                // The "" default keeps this read from returning null when no third-party id is
                // stored.
                val thirdAccountId = Hawk.get(PrefConstant.THIRD_ACCOUNTID, "")
                // A stored third-party id takes precedence, and the request then carries
                // thirdAccountId and no phone. Otherwise phone identifies the user.
                if (thirdAccountId.isNullOrBlank()) {
                    array["phone"] = Hawk.get<String>(PrefConstant.USER_PHONE)
                } else {
                    array["thirdAccountId"] = Hawk.get<String>(PrefConstant.THIRD_ACCOUNTID)
                }
                array["nickName"] = nickName
                postUpdateUserInfo(array)

            }
        }

    }

    /**
     * The map is sent as a JSON request body, and the same serialized text is logged first.
     */
    fun postUpdateUserInfo(array: ArrayMap<String, Any>) {
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        // Threading is set explicitly here: the request runs on the IO scheduler and the callbacks
        // run on the main thread. The subscription ends at ON_DESTROY.
        Api.postRequest(UrlHelper.PC_UPDATEPCMESSAGE, JSON.toJSONString(array))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    ToastUtils.show("修改成功")
                    // The only shown caller always puts nickName in the map before calling.
                    // Subscribers to MODIFY_NICKNAME receive the new name as sent.
                    RxBus.post(RxBusConstant.MODIFY_NICKNAME, array["nickName"]!!)
                    // Closes the screen only after success. On failure the dialog is dismissed and
                    // the user can edit and submit again.
                    finish()
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })
    }
}
