/*
 * Collects a feedback text and optional images, uploads each picked image, and posts the feedback
 * as JSON. A tap on the last grid tile opens a single-image crop picker with request code 500.
 * onActivityResult builds a multipart part from the picked file and hands it to postHead. A
 * successful upload passes the returned URL to the adapter. On submit, onClick reads the text and
 * the adapter's data, and postFeedback sends them and closes the screen when the server reports
 * success.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.ArrayMap
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.bilibili.boxing.Boxing
import com.bilibili.boxing.model.config.BoxingConfig
import com.bilibili.boxing.model.config.BoxingCropOption
import com.bilibili.boxing.model.entity.BaseMedia
import com.bilibili.boxing.utils.BoxingFileHelper
import com.bilibili.boxing_impl.ui.BoxingActivity
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.adapter.wrapper.MultiItemTypeAdapter
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.adapter.FeedbackImageAdapter
import com.mibevel.rearviewmirror.utils.StringUtils
import com.wtuadn.rxbus.RxUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.mym.plog.PLog
import java.io.File
import java.util.Locale

class FeedbackActivity :BaseActivity(), View.OnClickListener,
    MultiItemTypeAdapter.OnItemClickListener{

    /**
     * Created in process and then used with !!, so the click and upload callbacks rely on process
     * having run first.
     */
    private var feedbackImageAdapter: FeedbackImageAdapter? = null
    /**
     * Holds only the most recent upload's URL map, because it is cleared before each add in
     * postHead.
     */
    private var filesList= arrayListOf<HashMap<String, String>>()
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_feedback
    }

    override fun process(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.img_feedback_back).setOnClickListener(this)
        findViewById<Button>(R.id.btn_feedback_commit).setOnClickListener(this)

        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)

        findViewById<RecyclerView>(R.id.rcy_feedback_image).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rcy_feedback_image).layoutManager = GridLayoutManager(activity, 3)

        // The grid starts with one entry whose "url" is a drawable resource id, so position 0 is
        // also the last position and opens the picker.
        val lists = arrayListOf<HashMap<String, Any>>()
        lists.add(hashMapOf<String, Any>("url" to R.mipmap.icon_feedback_add))
        feedbackImageAdapter = FeedbackImageAdapter(this ,R.layout.item_image, lists)
        feedbackImageAdapter!!.setOnItemClickListener(this)
        findViewById<RecyclerView>(R.id.rcy_feedback_image).adapter = feedbackImageAdapter
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_feedback_commit->{
                // trim with `it <= ' '` drops leading and trailing spaces and control characters,
                // so a text of only blanks counts as empty and blocks the submit.
                val content= findViewById<EditText>(R.id.edt_feedback_content).text.toString().trim { it <= ' ' }
                val imageContent= StringUtils.getpicture(feedbackImageAdapter!!.mDatas)
                if (TextUtils.isEmpty(content)){
                    ToastUtils.show("请填写反馈内容")
                    return
                }
                // imageContent is put into the request only when it is non-empty, so feedback
                // without images is sent with the content key alone.
                val arrayMap: ArrayMap<String, Any> = ArrayMap()
                if (!TextUtils.isEmpty(content)) {
                    arrayMap["content"] = content
                }
                if (!TextUtils.isEmpty(imageContent)) {
                    arrayMap["imageContent"] = imageContent
                }
                postFeedback(arrayMap)
            }
            R.id.img_feedback_back->{
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 500 must match the request code passed to start in onItemClick; other codes and
        // cancelled picks are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 500) {
            val baseMedias = Boxing.getResult(data)
            // Only the first returned item is used, which fits the SINGLE_IMG mode set when the
            // picker is started.
            if (null != baseMedias && baseMedias.size > 0) {
                val baseMedia: BaseMedia = baseMedias[0]
                val path = baseMedia.path

                val builder: MultipartBody.Builder = MultipartBody.Builder()
                val requesthead: RequestBody = RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    File(path)
                )
                // The server receives the file under the form field "headPicture" with the file
                // name "head"; parts() then gives postHead the single part to send.
                builder.addFormDataPart("headPicture", "head", requesthead)
                val parts: List<MultipartBody.Part> = builder.build().parts()
                postHead(parts)
            }
        }
    }

    fun postHead(
        partList: List<MultipartBody.Part>
    ) {
        // The progress dialog is dismissed in both the success and failure callbacks; a response
        // whose status is not "SUCCEED" only dismisses it and adds nothing.
        DialogUtils.showProgressDialog(activity)
        Api.postImage(UrlHelper.PC_UPLOADHEADPICTURE, partList)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object :ApiSingleObserver<String>(){
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    if (apiResp.status == "SUCCEED") {
                        filesList.clear()
                        val map = hashMapOf<String, String>()
                        map["url"] = apiResp.data
                        filesList.add(map)
                        feedbackImageAdapter!!.appendHasHead(filesList as MutableList<Any>)
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }

            })
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        PLog.e(position.toString())
        // This runs before the position check, so once the adapter holds six entries, every tap
        // shows the limit toast, including taps on tiles that do not open the picker.
        if (feedbackImageAdapter!!.datas.size == 6) {
            ToastUtils.show("最多不超过5张图片")
            return
        }
        // Only a tap on the last item starts the picker; taps on other positions do nothing.
        if (position == feedbackImageAdapter!!.datas.size - 1) {
            val cachePath = BoxingFileHelper.getCacheDir(this)
            // An empty cache path stops the pick with a storage toast, because the crop output
            // needs a directory.
            if (TextUtils.isEmpty(cachePath)) {
                Toast.makeText(applicationContext, R.string.boxing_storage_deny, Toast.LENGTH_SHORT)
                    .show()
                return
            }

            // The crop target is a file URI in the cache directory named after the current
            // milliseconds, for example 1234.png, so each pick writes a new file.
            val destUri = Uri.Builder()
                .scheme("file")
                .appendPath(cachePath)
                .appendPath(String.format(Locale.US, "%s.png", System.currentTimeMillis()))
                .build()
            //单选
            val singleCropImgConfig = BoxingConfig(BoxingConfig.Mode.SINGLE_IMG)
                .withCropOption(BoxingCropOption(destUri)).withMediaPlaceHolderRes(R.mipmap.icon_logo)
            Boxing.of(singleCropImgConfig)
                .withIntent(this, BoxingActivity::class.java)
                .start(this, 500)
        }
    }
    /**
     * Returning false leaves long presses unconsumed.
     */
    override fun onItemLongClick(
        view: View?,
        holder: RecyclerView.ViewHolder?,
        position: Int
    ): Boolean {
        return false
    }

    /**
     * The map is serialized twice with the same call, once for the log and once for the request
     * body.
     */
    fun postFeedback(array: ArrayMap<String, Any>) {
        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        Api.postRequest(UrlHelper.SETTING_SAVEFEEDBACK, JSON.toJSONString(array))
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object: ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    // On "SUCCEED" the user gets a toast and the screen closes; any other status
                    // only dismisses the dialog and leaves the form as typed.
                    if (apiResp.status == "SUCCEED") {
                        ToastUtils.show("反馈成功，感谢您的反馈")
                        finish()
                    }
                }
                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })
    }
}
