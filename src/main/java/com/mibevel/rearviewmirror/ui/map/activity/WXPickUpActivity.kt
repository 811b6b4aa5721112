/*
 * Shows a map with the user's live position and the car's last reported position, and lets the
 * user start a pickup by sending a friend a WeChat mini-program message. At startup it fills the
 * request parameter maps from Hawk, sets up the map, checks permissions and GPS, loads the car
 * position and resumes any pickup whose trip id is still stored. RxBus events from the dialogs and
 * the friend's reply drive the next step: save, cancel, open settings or close. The load button's
 * text holds the pickup state, and the shared countDownId token lets a newer countdown, a friend's
 * reply or a cancellation silence an older 15-minute timeout.
 */
package com.mibevel.rearviewmirror.ui.map.activity

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.engine.sdk.utils.fastjson.JsonResultUtils
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.constant.WXConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.map.utils.GpsUtils
import com.mibevel.rearviewmirror.ui.map.utils.Util
import com.mibevel.rearviewmirror.ui.map.widget.CanclePickupDialog
import com.mibevel.rearviewmirror.ui.map.widget.GetfriendlocationTipDialog
import com.mibevel.rearviewmirror.ui.map.widget.PickupOvertimeDialog
import com.mibevel.rearviewmirror.ui.map.widget.WXPickupContinueDialog
import com.mibevel.rearviewmirror.ui.map.widget.WXPickupNogpsDialog
import com.mibevel.rearviewmirror.ui.map.widget.WXPickupStepDialog
import com.mibevel.rearviewmirror.ui.map.widget.WXPickupUnfriendlocationDialog
import com.orhanobut.hawk.Hawk
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_wxpick_up.*

import org.mym.plog.PLog

/**
 * Acts as its own click, location-change and map-touch listener, so the fields below are the
 * shared state read by those callbacks and by the network callbacks.
 */
class WXPickUpActivity : BaseActivity(), View.OnClickListener, AMap.OnMyLocationChangeListener, AMap.OnMapTouchListener {

    /**
     * Taken from the MapView in process and force-unwrapped afterwards, so no method that touches
     * it may run before process.
     */
    var aMap: AMap? = null
    var myLocationStyle: MyLocationStyle? = null
    /**
     * Latest fix from onMyLocationChange; it stays null until the first fix arrives, and the
     * pickup button refuses to start while it is null.
     */
    var myLatlng: LatLng? = null

    var wxPickupUnfriendlocationDialog: WXPickupUnfriendlocationDialog? = null

    var canclePickupDialog: CanclePickupDialog? = null

    var getfriendlocationTipDialog: GetfriendlocationTipDialog? = null

    /**
     * Body of the save-pick-record request. Owner, phone, vin and imei are seeded in process;
     * ownerLocation, startLatitude and startLongitude are added only when getCarLocation succeeds,
     * and their presence gates both the car button and the pickup button.
     */
    var arrayMap = ArrayMap<String, String>()

    var pickupOvertimeDialog: PickupOvertimeDialog? = null

    /**
     * Query for the car-online check; only imei is put here.
     */
    var arraycheck = ArrayMap<String, Any>()

    /**
     * Query for the cancel request, built once in process with vin, ownerId and status "1".
     */
    var arraycancle = ArrayMap<String, Any>()

    private var api: IWXAPI? = null

    var wxPickupNogpsDialog: WXPickupNogpsDialog? = null

    /**
     * Any touch on the map stops the camera from following the user. Only the initializer sets
     * followMove to true, so following stays off for the rest of this screen's life.
     */
    override fun onTouch(event: MotionEvent?) {


        if (followMove!!) {
            followMove = false
        }
    }

    override fun loadContentLayout(): Int = R.layout.activity_wxpick_up

    /**
     * The MapView must get onCreate before mapv_wxpick_up.map is read, and the listeners are
     * registered only after the map exists. The car lookup and the trip restore both run
     * asynchronously, so their results can arrive in either order.
     */
    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        img_wxpick_up_back.setOnClickListener(this)
        tv_wxpick_up_record.setOnClickListener(this)
        tv_wxpick_up_load.setOnClickListener(this)
        img_wxpick_up_position.setOnClickListener(this)
        img_wxpick_up_car.setOnClickListener(this)

        mapv_wxpick_up.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, WXConstant.APP_ID)
        var carlocationParams = ArrayMap<String, Any>()

        arrayMap["ownerId"] = Hawk.get(PrefConstant.OWNER_ID)
        arrayMap["phoneNum"] = Hawk.get(PrefConstant.USER_PHONE)
        arrayMap["vin"] = Hawk.get(PrefConstant.USER_VIN)
        arrayMap["imei"] = Hawk.get(PrefConstant.USER_IMEI)

        arraycancle["vin"] = Hawk.get(PrefConstant.USER_VIN)
        arraycancle["status"] = "1"
        arraycancle["ownerId"] = Hawk.get(PrefConstant.OWNER_ID)


        carlocationParams["vin"] = Hawk.get(PrefConstant.USER_VIN)
        arraycheck["imei"] = Hawk.get(PrefConstant.USER_IMEI)

        if (aMap == null) {
            aMap = mapv_wxpick_up.map
        }

        aMap?.uiSettings!!.setZoomControlsEnabled(false)
        myLocationStyle = MyLocationStyle()
        myLocationStyle!!.myLocationType(5) // 设置定位蓝点的Style
        aMap?.setMyLocationStyle(myLocationStyle)


        //隐藏设置定位的按钮

        aMap?.uiSettings?.setMyLocationButtonEnabled(false)

        // Turns on the location layer; its fixes arrive in onMyLocationChange through the listener
        // registered on the next line.
        aMap?.setMyLocationEnabled(true)
        aMap!!.setOnMyLocationChangeListener(this)
        aMap!!.setOnMapTouchListener(this)

        checkGpsOpen()
        getCarLocation(carlocationParams)
        // The step guide opens whenever the stored flag is false, which is also the default, and
        // this class never writes that flag.
        if (!Hawk.get(PrefConstant.WXPICKUP_STEP_IS_FIRST, false)) {
            if (wxPickupStepDialog == null) wxPickupStepDialog = WXPickupStepDialog(this, R.style.dl_center)
            wxPickupStepDialog!!.show()
        }
        initObserve()
        // Resumes the countdown of a pickup started before the screen was last closed, if a trip
        // id is still stored.
        getTripDetail()
    }

    /**
     * RxPermissions emits one combined result that is true only when every listed permission is
     * granted. Only in that case is GPS checked, and the no-GPS dialog is shown if it is off; a
     * denial does nothing. The subscription ends on ON_DESTROY.
     */
    private fun checkGpsOpen() {
        val permission = RxPermissions(this)
        permission.request(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(granted: Boolean?) {
                        if (granted!!) {
                            if (!GpsUtils.isOpen(activity)) {
                                if (wxPickupNogpsDialog == null) wxPickupNogpsDialog = WXPickupNogpsDialog(this@WXPickUpActivity, R.style.dl_center)
                                wxPickupNogpsDialog!!.show()
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(it: Throwable) {
                        it.printStackTrace()
                    }
                })
    }


    /**
     * Wires the pickup outcomes delivered over RxBus to this screen. Every subscription is
     * disposed on ON_DESTROY, so events sent after that are not handled here.
     */
    fun initObserve() {
        RxBus.observe(RxBusConstant.FRIEND_LOCATION, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    // The event payload is a JSON string, and friendLocation is read from it both
                    // right away and again when the tip dialog is dismissed.
                    val helper = JsonResultUtils.helper(it)
                    if (getfriendlocationTipDialog == null) getfriendlocationTipDialog = GetfriendlocationTipDialog(this, R.style.dl_center)
                    getfriendlocationTipDialog!!.show()
                    // setOnDismissListener replaces the previous listener, so after several events
                    // the dismiss handler writes the latest friend location.
                    getfriendlocationTipDialog!!.setOnDismissListener {

                        tv_wxpick_up_end.text = helper.getContentByKey("friendLocation")

                    }

                    tv_wxpick_up_load.text = "发起接人"
                    tv_wxpick_up_end.text = helper.getContentByKey("friendLocation")
                    // Bumping the token ends the running countdown: its takeWhile fails on the
                    // next tick and the completion check skips the overtime dialog.
                    countDownId++
                }

        // A refusal also returns the button to the start state and stops the running countdown,
        // but leaves the destination text unchanged.
        RxBus.observe(RxBusConstant.FRIEND_REFUSE_LOCATION, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    if (wxPickupUnfriendlocationDialog == null) wxPickupUnfriendlocationDialog = WXPickupUnfriendlocationDialog(this, R.style.dl_center)
                    wxPickupUnfriendlocationDialog!!.show()

                    tv_wxpick_up_load.text = "发起接人"
                    countDownId++
                }

        RxBus.observe(RxBusConstant.CANCLE_PICKUP, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {

                    finish()
                }

        RxBus.observe(RxBusConstant.COMFIRM_CANCLE_PICKUP, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    canclePickup()
                }


        // Continues the save after the distance warning, skipping the 500 m check in onClick.
        RxBus.observe(RxBusConstant.WXPICKUP_CONTINUE, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {

                    postSavePickRecord(arrayMap)
                }

        RxBus.observe(RxBusConstant.OPEN_GPS, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    startAppSettings()
                }

    }

    /**
     * Generation token for countDown. Each countdown remembers the value it took, and incrementing
     * this field from anywhere invalidates every countdown already running.
     */
    private var countDownId = 0

    /**
     * Claims a new token and emits time ticks one second apart; the first comes at once. Only
     * completion matters. countDown(900) completes after about 899 s and shows the overtime
     * dialog. countDown(0) completes at once, so an expired restored pickup shows the dialog
     * immediately.
     */
    fun countDown(time: Long) {
        val id = ++countDownId

        Flowable.intervalRange(0, time, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .takeWhile { id == countDownId }
                .doOnComplete {
                    // takeWhile completes the stream when its test fails, so this check is what
                    // keeps a superseded countdown from showing the overtime dialog.
                    if (id != countDownId) return@doOnComplete

                    // 倒计时结束，提示接人超时
                    if (pickupOvertimeDialog == null) {
                        pickupOvertimeDialog = PickupOvertimeDialog(this, R.style.dl_undismiss)
                    }
                    pickupOvertimeDialog!!.show()
                }
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe()

    }

    /**
     * Each call adds a new marker and removes none. process triggers this once, through
     * getCarLocation.
     */
    private fun drawCar(latLng: LatLng, address: String) {
        val markerOption = MarkerOptions()
        markerOption.position(latLng)
        markerOption.snippet(address)
        markerOption.draggable(true)
        markerOption.icon(BitmapDescriptorFactory
                .fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_car_location)))
        markerOption.setFlat(true)
        aMap!!.addMarker(markerOption)
    }

    /**
     * Without a stored trip id there is nothing to resume. Otherwise the server is asked about the
     * trip, and sign "0" is treated as a pickup still running: the button switches to cancel and
     * the countdown resumes with the seconds left.
     */
    fun getTripDetail() {
        val pickMap = ArrayMap<String, Any>()
        if (Hawk.get(PrefConstant.SAVE_PICKUP_TRACKID, "").isNullOrBlank()) return
        pickMap["tripId"] = Hawk.get(PrefConstant.SAVE_PICKUP_TRACKID, "")
        PLog.e(JSON.toJSONString(pickMap))
        Api.getRequest(UrlHelper.XDAPP_RP_SELECTTRIPDETAIL, pickMap)
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        if (apiResp.status == "SUCCEED") {
                            val jsonResultHelper = JsonResultHelper(apiResp.data)
                            if (jsonResultHelper.getContentByKey("sign").equals("0")) {
                                tv_wxpick_up_load.text = "取消接人"
                                val nowLong = System.currentTimeMillis()
                                // Written together with the trip id in startWXminiProgram, so both
                                // describe the same pickup.
                                val oldLong = Hawk.get<Long>(PrefConstant.SAVE_PICKUP_TIME)

                                // Remaining seconds of the 900-second window, with integer
                                // division truncating milliseconds. If the pickup was saved 10
                                // minutes ago, 900 - 600 = 300; if it was saved 20 minutes ago,
                                // -300 becomes 0 through coerceAtLeast below.
                                var surplus = 60 * 15 - ((nowLong - oldLong) / 1000)

                                PLog.e("" + surplus)
                                PLog.e("" + System.currentTimeMillis())
                                PLog.e("" + Hawk.get<Long>(PrefConstant.SAVE_PICKUP_TIME))

                                countDown(surplus.coerceAtLeast(0))
                            }
                        }
                    }

                    // A failure leaves the button in its start state, and no countdown starts.
                    override fun onApiFailure(apiResp: ApiResp<String>) {

                    }

                })
    }

    /**
     * The MapView needs each lifecycle event forwarded, here and in the overrides below, to
     * create, pause, resume, save and release the map.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapv_wxpick_up.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mapv_wxpick_up.onResume()
    }


    override fun onPause() {
        super.onPause()
        mapv_wxpick_up.onPause()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapv_wxpick_up.onSaveInstanceState(outState)

    }

    /**
     * While true, every location fix recenters the camera on the user.
     */
    var followMove: Boolean? = true


    /**
     * Opens the system location settings. Any exception, such as no activity handling the intent,
     * is only printed.
     */
    private fun startAppSettings() {
        try {

            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)

        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * The load button's current text, not a separate field, decides whether a click starts or
     * cancels a pickup.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_wxpick_up_back -> {
                finish()
            }
            R.id.tv_wxpick_up_record -> {
                ActivityUtils.startActivity(activity, PickupRecordActivity::class.java)
            }

            R.id.img_wxpick_up_position -> {


                // Recenters on the last fix without turning following back on.
                aMap!!.animateCamera(CameraUpdateFactory.newLatLng(myLatlng))


            }
            R.id.img_wxpick_up_car -> {
                // Following is turned off first, so the next location fix does not pull the camera
                // away from the car.
                followMove = false
                if (TextUtils.isEmpty(arrayMap["startLatitude"])) {
                    ToastUtils.show("没有获取到当前位置")
                    return
                }
                var latlng = LatLng(arrayMap["startLatitude"].toString().toDouble(), arrayMap["startLongitude"].toString().toDouble())
                aMap?.moveCamera(CameraUpdateFactory.changeLatLng(latlng))


            }

            R.id.tv_wxpick_up_load -> {
                // "取消接人" is set only after a successful save or a restored active trip, and it
                // means a pickup is running, so the click asks for cancellation through the
                // dialog.
                if (tv_wxpick_up_load.text.equals("取消接人")) {
                    if (canclePickupDialog == null) canclePickupDialog = CanclePickupDialog(this, R.style.dl_center)
                    canclePickupDialog!!.show()
                } else {
                    PLog.e(arrayMap["ownerLocation"])
                    if (TextUtils.isEmpty(arrayMap["ownerLocation"])) {
                        ToastUtils.show("没有获取到当前位置")
                        return
                    }

                    if (myLatlng == null || TextUtils.isEmpty(myLatlng!!.latitude.toString())) {
                        ToastUtils.show("没有获取到你的位置")
                        return
                    }
                    var carLagLng = LatLng(arrayMap["startLatitude"].toString().toDouble(), arrayMap["startLongitude"].toString().toDouble())
                    // Straight-line distance in metres between the user and the car. At 800 m the
                    // continue dialog asks first, and its WXPICKUP_CONTINUE event later saves; at
                    // 300 m the record is saved at once.
                    var calculateLineDistance = AMapUtils.calculateLineDistance(myLatlng, carLagLng)

                    if (calculateLineDistance > 500) {

                        if (wxPickupContinueDialog == null) wxPickupContinueDialog = WXPickupContinueDialog(this, R.style.dl_center)

                        wxPickupContinueDialog!!.show()
                    } else {
                        postSavePickRecord(arrayMap)

                    }
                }
            }
        }

    }

    var wxPickupStepDialog: WXPickupStepDialog? = null

    var wxPickupContinueDialog: WXPickupContinueDialog? = null


    /**
     * The location is force-unwrapped, so a null fix throws. Every fix updates myLatlng, which the
     * pickup distance check and the position button use.
     */
    override fun onMyLocationChange(location: Location?) {
        PLog.e(JsonUtils.toJson(location))
        myLatlng = LatLng(location!!.latitude, location.longitude)
        if (followMove!!) aMap!!.animateCamera(CameraUpdateFactory.newLatLng(myLatlng))


    }

    /**
     * Checks first that the car is online. A FAILED check is passed through unchanged, so the
     * observer sees a status other than SUCCEED and only closes the progress dialog; otherwise the
     * map is posted as JSON. On success the 15-minute countdown starts, the friend is invited and
     * the button switches to cancel.
     */
    fun postSavePickRecord(array: ArrayMap<String, String>) {

        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.CHCEK_CAR_ISONLINE, arraycheck)
                .flatMap {
                    if (it.status == "FAILED") {
                        Single.just(it)
                    } else {
                        Api.postRequest(UrlHelper.XDAPP_RP_SAVEPICKRECORD, JsonUtils.toJson(array))
                    }
                }
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        if (apiResp.status == "SUCCEED") {

                            // countDown claims a new token, so any earlier countdown is dropped.
                            countDown(60 * 15)
                            var jsonResultHelper = JsonResultHelper(apiResp.data)

                            startWXminiProgram(jsonResultHelper)
                            tv_wxpick_up_load.setText("取消接人")
                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }

                })
    }


    /**
     * On success it records the car's area text and coordinates in arrayMap for the click
     * handlers, shows the address and draws the car marker. On failure only the progress dialog
     * closes, and both buttons then refuse with a toast.
     */
    fun getCarLocation(array: ArrayMap<String, Any>) {
        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.XDAPP_RP_FINDLOCATIONLATESTBYVIN, array)
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        if (apiResp.status == "SUCCEED") {
                            val jsonResultHelper = JsonResultUtils.helper(apiResp.data)
                            arrayMap["ownerLocation"] = jsonResultHelper.getContentByKey("areaInfo")

                            tv_wxpick_up_start.setText(jsonResultHelper.getContentByKey("areaInfo"))
                            arrayMap["startLatitude"] = jsonResultHelper.getContentByKey("latitude")
                            arrayMap["startLongitude"] = jsonResultHelper.getContentByKey("longitude")
                            //设置车的位置
                            drawCar(LatLng(jsonResultHelper.getContentByKey("latitude").toDouble(), jsonResultHelper.getContentByKey("longitude").toDouble()), jsonResultHelper.getContentByKey("areaInfo"))

                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }

                })
    }

    /**
     * On success the token bump stops the running countdown and the button returns to the start
     * state. The stored trip id is kept, so the next launch asks the server again whether that
     * trip is active.
     */
    fun canclePickup() {
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.CANCLE_WXPICKUP, arraycancle)
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        if (apiResp.status == "SUCCEED") {

                            countDownId++
                            ToastUtils.show("取消接人成功")
                            tv_wxpick_up_load.setText("发起接人")
                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }

                })
    }


    /**
     * Builds a mini-program message that opens the trip page for the id returned by the save,
     * stores that id and the send time for getTripDetail, and sends it to a chat through the API
     * created in process.
     */
    private fun startWXminiProgram(jsonResultHelper: JsonResultHelper) { // 初始化一个WXMiniProgramObject，填充相应参数
        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.webpageUrl = "http://www.qq.com" // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = 0// 正式版:0，测试版:1，体验版:2
        Log.d("wxpickerup", "miniProgramObj.miniprogramType=" + miniProgramObj.miniprogramType)
        miniProgramObj.userName = "MINI_PROGRAM_ORIGINAL_ID"     // 小程序原始id

        // For id "123" the path becomes "pages/emptyPage/index?tripId=123&type=9".
        val path = "pages/emptyPage/index?tripId=" + jsonResultHelper.getContentByKey("id") + "&type=9"

        // These two values let getTripDetail resume the countdown after a relaunch. The time is
        // taken here, a moment after countDown started, so a resumed countdown can run slightly
        // longer than the original.
        Hawk.put(PrefConstant.SAVE_PICKUP_TRACKID, jsonResultHelper.getContentByKey("id"))
        Hawk.put(PrefConstant.SAVE_PICKUP_TIME, System.currentTimeMillis())
        miniProgramObj.path = path


        val msg = WXMediaMessage(miniProgramObj)
        msg.title = "你在哪?我来接你了" // 小程序消息title
        msg.description = "小程序消息Desc" // 小程序消息desc
        msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(resources, R.mipmap.icon_wxmini_share), true) // 小程序消息封面图片
        val req = SendMessageToWX.Req()
        req.message = msg
        // WXSceneSession sends the message to a single conversation chosen by the user, not to the
        // timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession
        api!!.sendReq(req)
    }


}
