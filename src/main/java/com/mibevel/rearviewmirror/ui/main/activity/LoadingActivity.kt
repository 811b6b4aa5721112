/*
 * Serves as a splash screen: it registers for push notifications, and on each resume it either
 * opens the message center for a push-launched start or requests runtime permissions and then
 * routes onward. After permissions it waits 300 ms, seeds the city table from a bundled JSON file
 * if the table is empty, and starts the next screen chosen by stored login and confirmation flags
 * before finishing itself. The handler only receives a message from the push-registration failure
 * callback, which it logs together with the current token.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.util.Log
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.db.entity.CityModel
import com.mibevel.rearviewmirror.db.manager.CityModeManager
import com.mibevel.rearviewmirror.utils.RxHelper
import com.mibevel.rearviewmirror.utils.StringUtils
import com.orhanobut.hawk.Hawk
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import com.wtuadn.rxbus.RxUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.mym.plog.PLog

class LoadingActivity : BaseActivity() {

    /**
     * Holds the activity through a WeakReference, so a queued message does not keep a destroyed
     * activity from being collected.
     */
    private class HandlerExtension  internal constructor(activity: LoadingActivity) : android.os.Handler() {
        internal var mActivity: WeakReference<LoadingActivity>

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            val theActivity = mActivity.get()
            //检查信鸽Token
            if (msg != null) {
                Log.d("TPush", msg.obj.toString())
                // The referent is null once the activity has been collected; then only the message
                // text is logged, not the token.
                if (theActivity != null) {
                    Log.d("TPush", XGPushConfig.getToken(theActivity))
                }
            }
            PLog.empty()
        }
    }

    /**
     * Obtained in process before registration starts, which is why the failure callback can use it
     * with !!; it is sent at most once.
     */
    var message: Message?= null
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_loading
    }

    override fun process(savedInstanceState: Bundle?) {
        // The no-argument Handler binds to the looper of the creating thread, so failure messages
        // are handled on the main thread here.
        val handler = HandlerExtension(this)
        message =  handler.obtainMessage()

        XGPushManager.registerPush(this.applicationContext, object : XGIOperateCallback {
            override fun onSuccess(data: Any, flag: Int) {
                Log.w("TPush", "+++ register push sucess. token:" + data + "flag" + flag)
                PLog.empty()
                PLog.e("XGIOperateCallback")

            }

            override fun onFail(data: Any, errCode: Int, msg: String) {
                PLog.e("XGIOperateCallback")
                Log.w("TPush", "+++ register push fail. token:" + data
                        + ", errCode:" + errCode + ",msg:"
                        + msg)
                message!!.obj=("+++ register push fail. token:" + data
                        + ", errCode:" + errCode + ",msg:"
                        + msg)
                message!!.sendToTarget()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // A non-null result means the activity was opened by tapping a push notification.
        val click = XGPushManager.onActivityStarted(this)
        Log.d("TPush", "onResumeXGPushClickedResult:$click")
        if (click != null) {// 判断是否来自信鸽的打开方式
            val mIntent = Intent(this, MessageCenterActivity::class.java)
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(mIntent)
        } else {
            // Runs on every resume that is not push-launched, so returning to this screen asks
            // again; the success lambda ignores the granted flag, so routing continues even when
            // some permissions are denied.
            val rxPermission = RxPermissions(this)
            rxPermission.request( Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    .`as`(RxUtils.bindLifecycle<Boolean>(this))
                    .subscribe( {
                        initObserver() },{
                        it.printStackTrace() })
        }
    }
    override fun onPause() {
        super.onPause()
        // Pairs with onActivityStarted in onResume so the push SDK sees both start and stop of
        // this screen.
        XGPushManager.onActivityStoped(this)
    }
    private fun initObserver() {

        // The timer emits once after 300 ms; the final observeOn delivers on the main thread, and
        // the lifecycle binding drops the emission if the activity is destroyed first.
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(RxUtils.bindLifecycle<Long>(this))
                .subscribe { initData() }
    }

    fun initData() {

        CityModeManager.queryCityList("0")
                .compose(RxHelper.io2mainSingle<List<CityModel>>())
                .`as`(RxUtils.bindLifecycle<List<CityModel>>(this))
                .subscribe { list ->
                    PLog.empty()
                    // An empty result for "0" is treated as a first run, so the city list is
                    // parsed from the bundled JSON and inserted on the io scheduler before
                    // navigating.
                    if (list.size == 0) {
                        PLog.e(list.size.toString())
                        PLog.empty()
                        val countrys = StringUtils.getJson("CityModel.json", activity)
                        val lists = JsonUtils.getObjects<CityModel>(countrys, CityModel::class.java)
                        CityModeManager.insertCityList(lists)
                                .subscribeOn(Schedulers.io())
                                .observeOn(
                                        AndroidSchedulers.mainThread())
                                .subscribe {
                                    // Routing order: logged in goes to MainActivity; otherwise
                                    // USER_CONFIRM of 0, which is also the default when unset,
                                    // goes to CustomConfirmActivity, and any other value goes to
                                    // LoginActivity, e.g. IS_LOGIN unset and USER_CONFIRM 1 leads
                                    // to login.
                                    val IS_LOGIN = Hawk.get(PrefConstant.IS_LOGIN,false)
                                    if (IS_LOGIN==true) {
                                        ActivityUtils.startActivity(activity, MainActivity::class.java)
                                    } else {
                                        val USER_CONFIRM = Hawk.get(PrefConstant.USER_CONFIRM, 0)
                                        if (USER_CONFIRM ==0 ){
                                            ActivityUtils.startActivity(activity, CustomConfirmActivity::class.java)
                                        }else{
                                            ActivityUtils.startActivity(activity, LoginActivity::class.java)
                                        }
                                    }
                                    // Finishing removes the splash from the back stack, so
                                    // pressing back from the next screen does not land here.
                                    finish()
                                }
                    } else {
                        // Same routing as the seeding branch, taken directly when cities already
                        // exist.
                        val IS_LOGIN = Hawk.get(PrefConstant.IS_LOGIN,false)
                        if (IS_LOGIN==true) {
                            ActivityUtils.startActivity(activity, MainActivity::class.java)
                        } else {
                            val USER_CONFIRM = Hawk.get(PrefConstant.USER_CONFIRM, 0)
                            if (USER_CONFIRM ==0 ){
                                ActivityUtils.startActivity(activity, CustomConfirmActivity::class.java)
                            }else{
                                ActivityUtils.startActivity(activity, LoginActivity::class.java)
                            }
                        }
                        finish()
                }
            }
        }

}
