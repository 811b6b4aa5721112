/*
 * Hosts the app's main screen: two radio-button tabs swap a home or a personal fragment into
 * fl_main. On startup, process wires the tab listener, shows the home tab, subscribes to RxBus
 * logout and install events, binds the push token to the stored account and asks the server
 * whether a newer version exists. An INSTALL_APK event installs the APK expected in the public
 * Downloads folder. On Android O and later without install permission, it first opens the
 * unknown-sources settings, and onActivityResult with request code 500 resumes the install.
 * Leaving the app takes two back presses within three seconds.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.Settings
import android.util.ArrayMap
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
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
import com.mibevel.rearviewmirror.ui.main.fragment.HomeFragment
import com.mibevel.rearviewmirror.ui.main.fragment.PersonalFragment
import com.mibevel.rearviewmirror.ui.main.widget.dialog.MandatoryUpdateDialog
import com.mibevel.rearviewmirror.ui.main.widget.utils.InstallApkFileProvider
import com.mibevel.rearviewmirror.utils.AppMetaDataUtils
import com.orhanobut.hawk.Hawk
import com.tencent.android.tpush.XGPushConfig
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import java.io.File

import kotlinx.android.synthetic.main.activity_main.*

import org.mym.plog.PLog

class MainActivity : BaseActivity(), RadioGroup.OnCheckedChangeListener {
    var message: Message? = null
    private var homeFragment: HomeFragment? = null
    private var personalFragment: PersonalFragment? = null
    /**
     * installApk always opens defaultPath/saveName, so the APK has to be written to this exact
     * folder and name.
     */
    private val saveName = "mibevel.apk"
    //下载路径
    private val defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_main
    }

    /**
     * setIntent makes later getIntent calls see the new intent. Checking the home button reaches
     * onCheckedChanged, and so a fresh HomeFragment, only if home was not already checked.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        rbtn_main_home.isChecked = true
    }

    override fun process(savedInstanceState: Bundle?) {
        // The listener is registered before any button is checked, so every later check is routed
        // through onCheckedChanged.
        rgp_main.setOnCheckedChangeListener(this)
        pageTo(0)
        initObserve()
        XGPushConfig.enableDebug(this, true)
        XGPushConfig.getToken(this)
        // The account phone and VIN come from Hawk storage and go with the push token into the
        // JSON body that getAccountBind posts.
        val map = ArrayMap<String, Any>()
        map["accountId"] = Hawk.get(PrefConstant.USER_PHONE)
        map["deviceType"] = "android"
        map["vin"] = Hawk.get(PrefConstant.USER_VIN)
        map["devicePushId"] = XGPushConfig.getToken(this)
        getAccountBind(map)
        getAppVersionInfo()
    }

    /**
     * Sends a fixed version string with the market read from app meta-data. A SUCCEED response
     * with non-empty data is parsed for isForce: "1" shows an undismissable mandatory-update
     * dialog, "0" shows an optional one, and any other value, empty data or a failure shows
     * nothing.
     */
    private fun getAppVersionInfo() {
        val map = ArrayMap<String, Any>()
        map["type"] = "Android"
        map["versionNum"] = "1.4.0"
        map["source"] = "SRM"
        val application = AppMetaDataUtils.getAppMetaData(activity)
        map["market"] = application
        Api.getRequest<String>(UrlHelper.SETTING_NEWESTVERSION, map)
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        if (apiResp.status == "SUCCEED") {
                            if (!apiResp.data.isNullOrEmpty()) {
                                val jsonResultHelper = JsonResultHelper(apiResp.data)
                                if (jsonResultHelper.getContentByKey("isForce") == "1") {
                                    val mandatoryUpdateDialog = MandatoryUpdateDialog(activity!!, R.style.dl_undismiss)
                                    mandatoryUpdateDialog.setDownloadUrl(jsonResultHelper.getContentByKey("url"))
                                    mandatoryUpdateDialog.isMandatoryUpdate = true
                                    mandatoryUpdateDialog.show()
                                } else if (jsonResultHelper.getContentByKey("isForce") == "0") {
                                    val mandatoryUpdateDialog = MandatoryUpdateDialog(activity!!, R.style.dl_center)
                                    mandatoryUpdateDialog.setDownloadUrl(jsonResultHelper.getContentByKey("url"))
                                    mandatoryUpdateDialog.show()
                                }
                            }
                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                    }
                })
    }

    /**
     * Returns false for a null context or a null package manager, otherwise whether this app may
     * request package installs.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun isHasInstallPermissionWithO(context: Context?): Boolean {
        return if (context == null) {
            false
        } else context.packageManager?.canRequestPackageInstalls()
                ?: false

    }

    /**
     * The context is cast to Activity, so a non-Activity context throws. The URI uses this
     * activity's own packageName, not the context's.
     */
    @TargetApi(value = Build.VERSION_CODES.O)
    private fun startInstallPermissionSettingActivity(context: Context?) {
        if (context == null) return
        //注意这个是8.0新API
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
        (context as Activity).startActivityForResult(intent, 500)
    }

    /**
     * Only request 500 with RESULT_OK retries the install; any other result leaves the APK
     * uninstalled until the next INSTALL_APK event.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500) {
                installApk()
            }
        }

    }


    /**
     * Both subscriptions ignore their string payload and are disposed on ON_DESTROY.
     */
    private fun initObserve() {
        RxBus.observe(RxBusConstant.LOGOUT, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : io.reactivex.functions.Consumer<String> {
                    @Throws(Exception::class)
                    override fun accept(nickname: String) {
                        // The login flag is cleared before finishing, so the next launch does not
                        // treat the user as logged in.
                        Hawk.put(PrefConstant.IS_LOGIN, false)
                        finish()
                        ActivityUtils.startActivity(activity, LoginActivity::class.java)
                    }
                })
        RxBus.observe(RxBusConstant.INSTALL_APK, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : io.reactivex.functions.Consumer<String> {
                    @Throws(Exception::class)
                    override fun accept(paymentMethod: String) {
                        // Below Android O no runtime install permission exists, so the install
                        // starts at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val hasInstallPermission = isHasInstallPermissionWithO(activity)
                            if (!hasInstallPermission) {
                                startInstallPermissionSettingActivity(activity)
                            } else {
                                installApk()
                            }
                        } else {
                            installApk()
                        }
                    }
                })
    }

    /**
     * Each call builds a new fragment instance instead of reusing one, so tab state is not kept
     * across switches. Flags other than 0 and 1 do nothing.
     */
    fun pageTo(pageFlag: Int) {
        when (pageFlag) {
            0 -> {
                rbtn_main_home.isChecked = true
                replaceFragment(HomeFragment(), R.id.fl_main)
            }
            1 -> {
                rbtn_main_personal.isChecked = true
                replaceFragment(PersonalFragment(), R.id.fl_main)
            }
        }
    }


    /**
     * Unknown button ids are ignored.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.rbtn_main_home -> pageTo(0)
            R.id.rbtn_main_personal -> pageTo(1)
        }
    }

    /**
     * The progress dialog is dismissed on both success and failure; the response body itself is
     * not used.
     */
    fun getAccountBind(array: ArrayMap<String, Any>) {
        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        Api.postRequest<String>(UrlHelper.LOGIN_ACCOUNTBIND, JSON.toJSONString(array))
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })
    }


    /**
     * Begins a transaction, applies the lambda and commits. It returns commit's value, which is
     * negative unless the transaction was added to the back stack. Plain commit throws
     * IllegalStateException if called after the activity state is saved.
     */
    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) = this.beginTransaction().func().commit()
    fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int): Int {
        return supportFragmentManager.inTransaction { add(frameId, fragment) }
    }

    fun AppCompatActivity.showFragment(fragment: Fragment): Int {
        return supportFragmentManager.inTransaction { show(fragment) }
    }

    /**
     * Replace removes whatever fragment currently sits in frameId before adding the new one.
     */
    fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int): Int {
        return supportFragmentManager.inTransaction { replace(frameId, fragment) }
    }

    /**
     * 上次按返回键的时间
     */
    private var backBtnClickTime: Long = -1

    /**
     * Example: a first press at 10000 ms shows the toast and stores 10000. A press at 11500 ms is
     * 1500 ms later, so the app exits. A press at 14000 ms is 4000 ms later, so it toasts again
     * and stores 14000. The initial -1 makes the first press always toast, and a clock that moved
     * backwards also just restarts the window.
     */
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        if (backBtnClickTime > 0 && currentTime > backBtnClickTime && currentTime - backBtnClickTime < 3000) {
            super.onBackPressed()
        } else {
            ToastUtils.show("再按一次退出应用")
            backBtnClickTime = currentTime
        }
    }

    /**
     * The file is not checked for existence here. InstallApkFileProvider fills the intent's data
     * and APK MIME type, and activity!! throws if the activity reference is null.
     */
    fun installApk() {
        val file = File(defaultPath + File.separator + saveName);
        // 通过Intent安装APK文件
        val intent = Intent(Intent.ACTION_VIEW)
        //适配版本
        InstallApkFileProvider.setIntentDataAndType(activity, intent,
                "application/vnd.android.package-archive", file, true)
        activity!!.startActivity(intent);
    }
}
