/*
 * Shows and edits the signed-in user's profile: avatar, nickname, sex and region. On start it
 * fetches the profile, keyed by a stored third-party account id or, if that is blank, the stored
 * phone number, and fills the text views. Taps open bottom dialogs or another activity. The values
 * they pick come back as RxBus events observed in initObserve, and each event updates a view,
 * posts an update request or launches the image picker. A picked image returns through
 * onActivityResult under request code 500, is uploaded as multipart, and the returned URL is then
 * saved to the profile by a chained request.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.ArrayMap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.alibaba.fastjson.JSON
import com.bilibili.boxing.Boxing
import com.bilibili.boxing.model.config.BoxingConfig
import com.bilibili.boxing.model.config.BoxingCropOption
import com.bilibili.boxing.model.entity.BaseMedia
import com.bilibili.boxing.utils.BoxingFileHelper
import com.bilibili.boxing_impl.ui.BoxingActivity
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.engine.sdk.widget.view.CircleImageView
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.bean.CityBean
import com.mibevel.rearviewmirror.ui.main.widget.dialog.CameraForHeadDialog
import com.mibevel.rearviewmirror.ui.main.widget.dialog.SelectCityDialog
import com.mibevel.rearviewmirror.ui.main.widget.dialog.SelectSexDialog
import com.mibevel.rearviewmirror.utils.GlideUtils
import com.orhanobut.hawk.Hawk
import com.tbruyelle.rxpermissions2.RxPermissions
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.mym.plog.PLog
import java.io.File
import java.util.Locale

class PersonalInfoActivity:BaseActivity(), View.OnClickListener {
    /**
     * Filled from the "ownerId" key of the profile response in getUserDetail; it stays null until
     * that request succeeds with status SUCCEED.
     */
    var ownerId: String? = null;
    /**
     * Each of the three dialogs is created on its first tap and then kept and reused, so later
     * taps show the same instance.
     */
    var selectCityDialog: SelectCityDialog? = null
    var selectSexDialog: SelectSexDialog? = null
    var cameraForHeadDialog: CameraForHeadDialog? = null

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_personal_info
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        findViewById<ImageView>(R.id.img_personal_info_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_personal_info_areatxt).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_personal_info_sextxt).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_personal_info_nicknametxt).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_personal_info_head).setOnClickListener(this)

        // The user is identified by the third-party account id when one is stored, otherwise by
        // phone; the same rule is repeated for every request this activity sends. For example,
        // with no stored id the default "" is blank, so only "phone" is put into the map.
        val paramas = ArrayMap<String, Any?>()
        val thirdAccountId = Hawk.get(PrefConstant.THIRD_ACCOUNTID, "")
        if (!thirdAccountId.isNullOrBlank()) {
            paramas["thirdAccountId"] = Hawk.get(PrefConstant.THIRD_ACCOUNTID)
        } else {
            paramas["phone"] = Hawk.get(PrefConstant.USER_PHONE)
        }
        getUserDetail(paramas)
        initObserve()
    }

    private fun initObserve() {
        // Bound with the single-argument bindLifecycle overload, unlike the other three
        // subscriptions, which name ON_DESTROY explicitly.
        RxBus.observe(RxBusConstant.CITY_SELECT, CityBean::class.java)
            .`as`(RxUtils.bindLifecycle<CityBean>(this))
            .subscribe({
                val paramas = ArrayMap<String, Any?>()
                paramas["province"] = it.province
                paramas["city"] = it.city
                val thirdAccountId = Hawk.get(PrefConstant.THIRD_ACCOUNTID, "")
                if (!thirdAccountId.isNullOrBlank()) {
                    paramas["thirdAccountId"] = Hawk.get(PrefConstant.THIRD_ACCOUNTID)
                } else {
                    paramas["phone"] = Hawk.get(PrefConstant.USER_PHONE)
                }
                postUpdateUserInfo(paramas)
                // The label is updated right away, without waiting for the server's reply, and
                // joins province and city with no separator: "A" and "B" show as "AB".
                findViewById<TextView>(R.id.tv_personal_info_area).text = it.province + it.city
            })

        // This subscriber only updates the label; it sends no request from here.
        RxBus.observe(RxBusConstant.MODIFY_NICKNAME, String::class.java)
            .`as`(RxUtils.bindLifecycle<String>(this, Lifecycle.Event.ON_DESTROY))
            .subscribe({
                findViewById<TextView>(R.id.tv_personal_info_nickname).text = it
            })

        RxBus.observe(RxBusConstant.ALBUM_SELECT, String::class.java)
            .`as`(RxUtils.bindLifecycle<String>(this, Lifecycle.Event.ON_DESTROY))
            .subscribe({
                PLog.empty()
                PLog.e(it.toString())
                // Only the value "0" opens the crop picker; any other value reaching this
                // subscriber is logged and otherwise ignored.
                if (it == "0") {
                    val peekDirectory = BoxingFileHelper.getCacheDir(this)
                    // An empty cache directory means there is nowhere to write the cropped file,
                    // so a toast is shown and the picker is not opened.
                    if (TextUtils.isEmpty(peekDirectory)) {
                        Toast.makeText(
                            applicationContext,
                            R.string.boxing_storage_deny,
                            Toast.LENGTH_SHORT
                        ).show()
                        return@subscribe
                    }

                    // The crop output goes to a file URI in the cache directory named after the
                    // current time in milliseconds, for example "123456789.png", so successive
                    // crops get different names.
                    val destUri = Uri.Builder().scheme("file")
                        .appendPath(peekDirectory)
                        .appendPath(String.format(Locale.US, "%s.png", System.currentTimeMillis()))
                        .build()
                    val singleCropImgConfig = BoxingConfig(
                        BoxingConfig.Mode.SINGLE_IMG
                    ).withCropOption(BoxingCropOption(destUri))
                        .withMediaPlaceHolderRes(R.mipmap.icon_logo)
                    // Request code 500 must match the check in onActivityResult, or the picked
                    // image is never uploaded.
                    Boxing.of(singleCropImgConfig)
                        .withIntent(this, BoxingActivity::class.java).start(this, 500)
                }
            })

        RxBus.observe(RxBusConstant.MODIFY_SEX, String::class.java)
            .`as`(RxUtils.bindLifecycle<String>(this, Lifecycle.Event.ON_DESTROY))
            .subscribe({
                // Any value other than "1" is shown as 女, while the raw value itself is what gets
                // sent as "sex".
                findViewById<TextView>(R.id.tv_personal_info_sex).text =
                    if (it == "1") "男" else "女"

                val paramas = ArrayMap<String, Any?>()
                paramas["sex"] = it
                val thirdAccountId = Hawk.get(PrefConstant.THIRD_ACCOUNTID, "")
                if (!thirdAccountId.isNullOrBlank()) {
                    paramas["thirdAccountId"] = Hawk.get(PrefConstant.THIRD_ACCOUNTID)
                } else {
                    paramas["phone"] = Hawk.get(PrefConstant.USER_PHONE)
                }
                postUpdateUserInfo(paramas)

            })
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_personal_info_back -> {
                finish()
            }
            R.id.tv_personal_info_head -> {
                // The avatar dialog is shown only if the camera permission is granted; a denial
                // does nothing, and an error is only printed.
                RxPermissions(this)
                    .request(Manifest.permission.CAMERA)
                    .`as`(RxUtils.bindLifecycle<Boolean>(this))
                    .subscribe({
                        if (it) {
                            if (cameraForHeadDialog == null) {
                                cameraForHeadDialog = CameraForHeadDialog(this, R.style.dl_bottom)
                            }
                            cameraForHeadDialog!!.show()
                        }
                    },{
                        it.printStackTrace()
                    })
            }
            R.id.tv_personal_info_areatxt -> {
                if (selectCityDialog == null) {
                    selectCityDialog = SelectCityDialog(this, R.style.dl_bottom)
                }
                selectCityDialog!!.show()
            }
            R.id.tv_personal_info_sextxt -> {
                if (selectSexDialog == null) {
                    selectSexDialog = SelectSexDialog(this, R.style.dl_bottom)
                }
                selectSexDialog!!.show()
            }
            R.id.tv_personal_info_nicknametxt -> {
                ActivityUtils.startActivity(this, ModifyNickActivity::class.java)
            }
        }
    }

    /**
     * 获取用户信息
     */
    fun getUserDetail(array: ArrayMap<String, Any?>) {
        PLog.e(
            JSON.toJSONString(array)
        )
        // A GET request runs on the IO scheduler and its result is handled on the main thread. The
        // subscription is dropped at ON_DESTROY, so a late reply cannot touch the views of a
        // destroyed activity.
        Api.getRequest(UrlHelper.PC_GETUSERDETAIL, array)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxUtils.bindLifecycle<ApiResp<String>>(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(respBody: ApiResp<String>) {
                    // Any status other than "SUCCEED", and any failure, leaves the views as laid
                    // out, since onApiFailure is empty.
                    if (respBody.status == "SUCCEED") {
                        val json = JsonResultHelper(respBody.data)
                        GlideUtils.load(
                            json.getContentByKey("pictureUrl"),
                            findViewById<CircleImageView>(R.id.cimg_personal_info_head)
                        )
                        val cname = json.getContentByKey("nickName")
                        // A null or blank nickname is shown as the placeholder 未设置 rather than as
                        // an empty label.
                        if (cname.isNullOrBlank()) {
                            findViewById<TextView>(R.id.tv_personal_info_nickname).text = "未设置"
                        } else {
                            findViewById<TextView>(R.id.tv_personal_info_nickname).text =
                                json.getContentByKey("nickName")
                        }
                        // The sex label shows the server value as it is, unlike the MODIFY_SEX
                        // handler, which maps "1" to a character.
                        findViewById<TextView>(R.id.tv_personal_info_sex).text =
                            json.getContentByKey("sex")
                        findViewById<TextView>(R.id.tv_personal_info_area).text =
                            json.getContentByKey("province") + json.getContentByKey("city")
                        ownerId = json.getContentByKey("ownerId")
                    }
                }

                override fun onApiFailure(respBody: ApiResp<String>) {
                }

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 500) {
            // Only the first selected image is used. A null or empty result, for example from a
            // cancelled picker, sends nothing.
            val images: ArrayList<BaseMedia>? = Boxing.getResult(data)
            if (images != null && images.size > 0) {
                val baseMedia: BaseMedia = images[0]
                val uriStr = baseMedia.path //图片路径
                val builder = MultipartBody.Builder()
                // The file at the media path is wrapped as form data under the field "headPicture"
                // with the file name "head".
                val requesthead: RequestBody = RequestBody.create(
                    MediaType.parse("multipart/form-data"), File(uriStr)
                )
                builder.addFormDataPart("headPicture", "head", requesthead)
                // The body is built only so its parts can be taken out, because postImage takes a
                // list of parts rather than a whole body.
                val parts: List<MultipartBody.Part> = builder.build().parts()
                postHead(parts)
            }
        }
    }

    /**
     * 上传头像
     */
    fun postHead(partList: List<MultipartBody.Part>) {
        // The progress dialog shown here is dismissed in both the success and the failure callback
        // below.
        DialogUtils.showProgressDialog(activity)
        Api.postImage<String>(UrlHelper.PC_UPLOADHEADPICTURE, partList)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // The avatar is shown from the uploaded URL as soon as the upload succeeds, before
                // the profile update in flatMap has finished.
                GlideUtils.load(it.data, findViewById<CircleImageView>(R.id.cimg_personal_info_head))
            }
            .flatMap {
                val params = ArrayMap<String, Any?>()
                params["pictureUrl"] = it.data
                val thirdAccountId = Hawk.get(PrefConstant.THIRD_ACCOUNTID, "")
                if (!thirdAccountId.isNullOrBlank()) {
                    params["thirdAccountId"] = Hawk.get(PrefConstant.THIRD_ACCOUNTID)
                } else {
                    params["phone"] = Hawk.get(PrefConstant.USER_PHONE)
                }
                // This subscribeOn is needed because flatMap runs after observeOn(mainThread);
                // without it the second request would be subscribed on the main thread.
                Api.postRequest(UrlHelper.PC_UPDATEPCMESSAGE, JSON.toJSONString(params))
                    .subscribeOn(Schedulers.io())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxUtils.bindLifecycle<ApiResp<String>>(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(respBody: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    if (respBody.status == "SUCCEED") {
                        // Other subscribers to MODIFY_HEAD are told with "success" that the saved
                        // avatar changed; this happens only when the update reports SUCCEED.
                        RxBus.post(RxBusConstant.MODIFY_HEAD, "success")
                        ToastUtils.show("头像保存成功")
                    }
                }

                override fun onApiFailure(respBody: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })
    }

    /**
     * 更新个人信息
     */
    fun postUpdateUserInfo(array: ArrayMap<String, Any?>) {
        // The dialog is dismissed in both callbacks, and the success toast appears only for status
        // "SUCCEED".
        DialogUtils.showProgressDialog(activity)
        PLog.e(JSON.toJSONString(array))
        // The map is sent as a JSON string body; the caller's map decides which fields change, for
        // example only "sex" plus the identifying key.
        Api.postRequest(UrlHelper.PC_UPDATEPCMESSAGE, JSON.toJSONString(array))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxUtils.bindLifecycle<ApiResp<String>>(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(respBody: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    if (respBody.status == "SUCCEED") {
                        ToastUtils.show("修改成功")
                    }
                }

                override fun onApiFailure(respBody: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }

            })
    }
}
