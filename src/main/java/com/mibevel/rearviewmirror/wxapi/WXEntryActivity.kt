/*
 * Receives WeChat SDK callbacks for this app and routes the user onward. process creates the
 * IWXAPI and hands it the launching intent, and onNewIntent does the same for later intents; the
 * SDK then calls onResp or onReq on this activity. onResp shows a toast for error codes. For share
 * results it then opens WXPickUpActivity; for auth results it posts a successful response on RxBus
 * and then opens LoginActivity; in both cases it finishes.
 */
package com.mibevel.rearviewmirror.wxapi

import android.content.Intent
import android.os.Bundle

import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.ui.main.activity.LoginActivity
import com.mibevel.rearviewmirror.ui.map.activity.WXPickUpActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wtuadn.rxbus.RxBus

import org.mym.plog.PLog

/**
 * 类说明：微信结果监听
 *
 */

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler{
    /**
     * Null until process runs, and onNewIntent dereferences it with !!, so process must be called
     * first.
     */
    private var api: IWXAPI? = null
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_login
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls return the newest intent, not
        // the launching one.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun process(savedInstanceState: Bundle?) {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api!!.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp?) {
        resp!!
        PLog.e(resp.errCode.toString())
        PLog.e(JsonUtils.toJson(resp))
        // For share responses, ERR_OK and any unlisted code show no toast, but every share
        // response still opens WXPickUpActivity.
        if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    ToastUtils.show("认证被否决")
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    ToastUtils.show("用户取消")
                }
                BaseResp.ErrCode.ERR_COMM -> {
                    ToastUtils.show("一般错误")
                }
                BaseResp.ErrCode.ERR_SENT_FAILED -> {
                    ToastUtils.show("发送失败")
                }
                BaseResp.ErrCode.ERR_UNSUPPORT -> {
                    ToastUtils.show("不支持错误")
                }
            }
            ActivityUtils.startActivity(activity,WXPickUpActivity::class.java)
            finish()
        }else{
            if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        ToastUtils.show("认证被否决")
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        ToastUtils.show("用户取消")
                    }
                    BaseResp.ErrCode.ERR_COMM -> {
                        ToastUtils.show("一般错误")
                    }
                    BaseResp.ErrCode.ERR_SENT_FAILED -> {
                        ToastUtils.show("发送失败")
                    }
                    BaseResp.ErrCode.ERR_UNSUPPORT -> {
                        ToastUtils.show("不支持错误")
                    }
                    BaseResp.ErrCode.ERR_OK -> {
                        // Only a successful auth is posted, under the WX_LOGIN key, so a
                        // subscriber elsewhere can read the response; failed auths only show a
                        // toast.
                        RxBus.post(RxBusConstant.WX_LOGIN, resp)
                    }
                }
                // Runs for every auth result. Responses of any other type skip both branches, so
                // this activity stays open.
                ActivityUtils.startActivity(activity,LoginActivity::class.java)
                finish()
            }
        }
    }

    override fun onReq(req: BaseReq?) {
        // Requests are only logged and are not acted on.
        PLog.e(JsonUtils.toJson(req))
    }


}
