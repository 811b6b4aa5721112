/*
 * Shows an AMap view with the phone's location and the car's last reported position, lets the user
 * pick a destination (a search result, a saved home or a saved company) and posts a scheduled
 * navigation request for that car. In process the activity wires clicks and map listeners, asks
 * the server for the car location (which fills the origin fields of arrayMap) and subscribes to
 * RxBus events that refresh labels, open dialogs or trigger the send. Places picked in
 * SearchAddressActivity come back through onActivityResult under request codes 500, 600 and 700.
 * Home and company picks are also written to ACache and read back from there later. A send first
 * runs the car-online check with arraycheck and posts arrayMap only if that check's status is not
 * "FAILED".
 */
package com.mibevel.rearviewmirror.ui.map.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.util.ArrayMap
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.help.Tip
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ACache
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
import com.mibevel.rearviewmirror.constant.ACacheConstant
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.map.utils.GpsUtils
import com.mibevel.rearviewmirror.ui.map.widget.BookingNavigationSendDialog
import com.mibevel.rearviewmirror.ui.map.widget.WXPickupNogpsDialog
import com.orhanobut.hawk.Hawk
import com.tbruyelle.rxpermissions2.RxPermissions
import com.uber.autodispose.ObservableSubscribeProxy
import com.uber.autodispose.SingleSubscribeProxy
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import io.reactivex.Single

import kotlinx.android.synthetic.main.activity_booking_navigation.*

import org.mym.plog.PLog

/**
 * description: 预约导航
 */
class BookingNavigationActivity : BaseActivity(), View.OnClickListener, AMap.OnMapTouchListener, AMap.OnMyLocationChangeListener {

    override fun loadContentLayout(): Int = R.layout.activity_booking_navigation

    /**
     * Obtained from the map view once in process; later code reaches the same map through both
     * this field and mapv_booking_navigation.map.
     */
    var aMap: AMap? = null
    /**
     * While true, every location fix recenters the camera. A map touch, the position button and
     * drawEnd each set it to false, and nothing in this class sets it back to true.
     */
    var followMove: Boolean? = true
    /**
     * Latest device position from onMyLocationChange; used as the recenter target and added to the
     * camera bounds in drawEnd.
     */
    var myLatlng: LatLng? = null
    /**
     * Set only after a successful car lookup; drawEnd redraws the car marker only when this is
     * non-null.
     */
    var carLatlng: LatLng? = null
    /**
     * Holds the saved home and company name, address, latitude and longitude, all stored as
     * strings.
     */
    var aCache: ACache? = null
    /**
     * Created once and never replaced, so it keeps every point ever included: the car, each
     * destination and each myLatlng passed to drawEnd.
     */
    var boundsBuilder: LatLngBounds.Builder = LatLngBounds.Builder()
    /**
     * Request body for the navigation post: phoneNum and time, originName/Latitude/Longitude from
     * the car lookup, and destinationName/Latitude/Longitude from the chosen place. Destination
     * coordinates are Doubles when they come from a Tip and Strings when they come from ACache.
     */
    var arrayMap =ArrayMap<String, Any?>()
    /**
     * Query for the online check; it only ever carries the imei.
     */
    var arraycheck = ArrayMap<String, Any?>()
    var bookingNavigationSendDialog: BookingNavigationSendDialog? = null
    var wxPickupNogpsDialog: WXPickupNogpsDialog? = null
    /**
     * Destination marker options shared by every drawEnd call, so each call overwrites the
     * previous position and snippet; drawCar builds its own options.
     */
    val markerOption = MarkerOptions()
    /**
     * cityCode read from the latest location fix and passed to SearchAddressActivity under the
     * "cityCode" key.
     */
    var adCode: String? = null

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        img_booking_navigation_back.setOnClickListener(this)
        cedt_booking_navigation_search.setOnClickListener(this)
        // The listeners and map setup run inside this let, after MapView.onCreate, because the map
        // object has to be taken from an already-created MapView.
        mapv_booking_navigation.onCreate(savedInstanceState).let {
            tv_booking_navigation_send.setOnClickListener(this)
            tv_booking_navigation_home.setOnClickListener(this)
            tv_booking_navigation_company.setOnClickListener(this)
            img_booking_navigation_position.setOnClickListener(this)
            if (aMap == null) {
                aMap = mapv_booking_navigation.map
            }
            aCache = ACache.get(activity)

            val uiSettings = aMap?.uiSettings
            //隐藏缩放按钮
            uiSettings!!.isZoomControlsEnabled = false
            // The online check identifies the device by the stored imei.
            arraycheck["imei"] = Hawk.get(PrefConstant.USER_IMEI)

            // Installs a location style and enables the location layer so the map starts
            // delivering fixes to onMyLocationChange.
            val mMyLocationStyle = MyLocationStyle()
            mMyLocationStyle.myLocationType(5)
            aMap?.myLocationStyle = mMyLocationStyle
            //显示定位虚标
            aMap?.isMyLocationEnabled = true
            aMap!!.setOnMapTouchListener(this)
            //定位结果
            aMap!!.setOnMyLocationChangeListener(this)

            arrayMap["phoneNum"] = Hawk.get<Any>(PrefConstant.USER_PHONE)
            // Set at creation and refreshed just before each send.
            arrayMap["time"] = System.currentTimeMillis()

            // The car lookup is keyed by the stored vin. The send guards depend on its result,
            // because originName is only filled in on success.
            var carlocationParams = ArrayMap<String, Any?>()
            carlocationParams["vin"] = Hawk.get(PrefConstant.USER_VIN)
            getCarLocation(carlocationParams)

            // When a home address is already saved, the hint text is cleared and replaced by an
            // arrow icon. The same change is made on the EDIT_HOME event and after request code
            // 600.
            if (!aCache!!.getAsString(ACacheConstant.HOME_ADDRESS).isNullOrBlank()) {
                tv_booking_navigation_homesetting.text = ""
                tv_booking_navigation_homesetting.setBackgroundResource(R.mipmap.icon_arrow_right)
            }
            if (!aCache!!.getAsString(ACacheConstant.COMPANY_ADDRESS).isNullOrBlank()) {
                tv_booking_navigation_companysetting.text = ""
                tv_booking_navigation_companysetting.setBackgroundResource(R.mipmap.icon_arrow_right)
            }
        }

        // Subscriptions are registered after the map setup, and the permission request then runs
        // last.
        initObserve()
        checkGpsOpen()
    }

    /**
     * RxPermissions emits one Boolean that is true only if every listed permission was granted.
     * The no-GPS dialog appears only in that case and only while GpsUtils reports GPS off. The
     * dialog is created on first need and reused afterwards.
     */
    private fun checkGpsOpen() {
        val rxPermissions = RxPermissions(this)
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)
                .`as`<ObservableSubscribeProxy<Boolean>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe({ aBoolean ->
                    if (aBoolean && !GpsUtils.isOpen(activity)) {
                        if (wxPickupNogpsDialog == null) {
                            wxPickupNogpsDialog = WXPickupNogpsDialog(this@BookingNavigationActivity, R.style.dl_center)
                        }
                        wxPickupNogpsDialog!!.show()
                    }
                }) { it.printStackTrace() }
    }

    /**
     * Each subscription is bound to ON_DESTROY, so an event can no longer touch this activity's
     * views once it is destroyed. Only the event type matters here; none of the String payloads is
     * read.
     */
    fun initObserve() {
        //编辑地址
        RxBus.observe(RxBusConstant.EDIT_HOME, String::class.java)
                .`as`<ObservableSubscribeProxy<String>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    tv_booking_navigation_homesetting.text = ""
                    tv_booking_navigation_homesetting.setBackgroundResource(R.mipmap.icon_arrow_right)
                }

        RxBus.observe(RxBusConstant.EDIT_COMPANY, String::class.java)
                .`as`<ObservableSubscribeProxy<String>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    tv_booking_navigation_companysetting.text = ""
                    tv_booking_navigation_companysetting.setBackgroundResource(R.mipmap.icon_arrow_right)
                }

        // An OPEN_GPS event opens the system location settings through startAppSettings.
        RxBus.observe(RxBusConstant.OPEN_GPS, String::class.java)
                .`as`<ObservableSubscribeProxy<String>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    startAppSettings()
                }

        RxBus.observe(RxBusConstant.SEND_TO_HOME, String::class.java)
                .`as`<ObservableSubscribeProxy<String>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    showSendToHomeDialog()
                }

        RxBus.observe(RxBusConstant.SEND_TO_COMPANY, String::class.java)
                .`as`<ObservableSubscribeProxy<String>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    showSendToCompanyDialog()
                }

        //预约导航发送
        RxBus.observe(RxBusConstant.BOOKING_NAVIGATION_SEND, String::class.java)
                .`as`<ObservableSubscribeProxy<String>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    // This uses the same guard as sendToAddress: with no originName from the car
                    // lookup, no request is made and only a toast is shown.
                    if (arrayMap["originName"]?.toString().isNullOrEmpty()) {
                        ToastUtils.show("没有获取到车辆位置")
                    } else {
                        arrayMap["time"] = System.currentTimeMillis()
                        postNavigation(arrayMap)
                    }
                }
    }

    /**
     * Each lifecycle callback is forwarded to the MapView, which the AMap MapView needs in order
     * to create, render, pause, save and free its map.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapv_booking_navigation.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mapv_booking_navigation.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapv_booking_navigation.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapv_booking_navigation.onSaveInstanceState(outState)
    }

    private fun startAppSettings() {
        try {
            // Opens the system location-source settings screen. Any Throwable, such as no activity
            // handling the intent, is printed and otherwise ignored.
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * 手动移动地图（手指移动，touch 事件） followMove true 移动 false 不移动
     * @param motionEvent
     */
    override fun onTouch(motionEvent: MotionEvent?) {
        if (followMove!!) {
            followMove = false
        }
    }

    override fun onClick(v: View?) {
        // The bundle with cityCode is built on every click, although only the branches that open
        // SearchAddressActivity use it.
        var bundle = Bundle()
        var id = v?.id
        bundle.putString("cityCode", adCode)
        // Request codes pair with onActivityResult: 500 picks a one-off destination, 600 sets home
        // and 700 sets company. With nothing saved, home and company open the search screen;
        // otherwise they go straight to the send dialog for the saved place.
        if (id == R.id.tv_booking_navigation_home) {
            if (aCache!!.getAsString(ACacheConstant.HOME_ADDRESS).isNullOrBlank()) {
                ActivityUtils.startActivityForResult(activity, 600, bundle, SearchAddressActivity::class.java)
            } else {
                showSendToHomeDialog()
            }

        } else if (id == R.id.tv_booking_navigation_company) {
            if (aCache!!.getAsString(ACacheConstant.COMPANY_ADDRESS).isNullOrBlank()) {
                ActivityUtils.startActivityForResult(activity, 700, bundle, SearchAddressActivity::class.java)
            } else {
                showSendToCompanyDialog()
            }

        } else if (id == R.id.img_booking_navigation_back) {
            finish()

        } else if (id == R.id.img_booking_navigation_position) {
            // Stops automatic following and recenters just once on the last known fix.
            followMove = false
            //导航界面定位点
            aMap!!.animateCamera(CameraUpdateFactory.newLatLng(myLatlng))

        } else if (id == R.id.cedt_booking_navigation_search) {
            ActivityUtils.startActivityForResult(activity, 500, bundle, SearchAddressActivity::class.java)

        } else if (id == R.id.tv_booking_navigation_send) {
            sendToAddress()
        }
    }

    /**
     * The dialog is reused. Its name and address are copied from the destination card's text
     * views, so it shows whichever destination was set last.
     */
    private fun sendToAddress() {
        if (arrayMap["originName"]?.toString().isNullOrEmpty()) {
            ToastUtils.show("没有获取到车辆位置")
        } else {
            if (bookingNavigationSendDialog == null) {
                bookingNavigationSendDialog = BookingNavigationSendDialog(this, R.style.dl_center)
            }
            bookingNavigationSendDialog!!.name = tv_booking_navigation_name.text.toString()
            bookingNavigationSendDialog!!.address = tv_booking_navigation_address.text.toString()
            bookingNavigationSendDialog!!.show()
        }
    }

    private fun showSendToHomeDialog() {
        drawEnd(LatLng(aCache!!.getAsString(ACacheConstant.HOME_LATITUDE).toDouble(), aCache!!.getAsString(ACacheConstant.HOME_LONGITUDE).toDouble()),
                aCache!!.getAsString(ACacheConstant.HOME_ADDRESS))

        if (bookingNavigationSendDialog == null) {
            bookingNavigationSendDialog = BookingNavigationSendDialog(this, R.style.dl_center)
        }
        bookingNavigationSendDialog!!.name = aCache!!.getAsString(ACacheConstant.HOME_NAME)
        bookingNavigationSendDialog!!.address = aCache!!.getAsString(ACacheConstant.HOME_ADDRESS)
        bookingNavigationSendDialog!!.show()

        cl_booking_navigation.visibility = View.VISIBLE
        arrayMap["destinationName"] = aCache!!.getAsString(ACacheConstant.HOME_NAME)
        arrayMap["destinationLatitude"] = aCache!!.getAsString(ACacheConstant.HOME_LATITUDE)
        arrayMap["destinationLongitude"] = aCache!!.getAsString(ACacheConstant.HOME_LONGITUDE)
        tv_booking_navigation_name.text = aCache!!.getAsString(ACacheConstant.HOME_NAME)
        tv_booking_navigation_address.text = aCache!!.getAsString(ACacheConstant.HOME_ADDRESS)
    }

    /**
     * Company counterpart of showSendToHomeDialog: the same steps and order, using the COMPANY_*
     * cache keys written after request code 700.
     */
    private fun showSendToCompanyDialog() {
        drawEnd(LatLng(aCache!!.getAsString(ACacheConstant.COMPANY_LATITUDE).toDouble(), aCache!!.getAsString(ACacheConstant.COMPANY_LONGITUDE).toDouble()),
                aCache!!.getAsString(ACacheConstant.COMPANY_ADDRESS))

        if (bookingNavigationSendDialog == null) {
            bookingNavigationSendDialog = BookingNavigationSendDialog(this, R.style.dl_center)
        }
        bookingNavigationSendDialog!!.name = aCache!!.getAsString(ACacheConstant.COMPANY_NAME)
        bookingNavigationSendDialog!!.address = aCache!!.getAsString(ACacheConstant.COMPANY_ADDRESS)
        bookingNavigationSendDialog!!.show()

        cl_booking_navigation.visibility = View.VISIBLE
        arrayMap["destinationName"] = aCache!!.getAsString(ACacheConstant.COMPANY_NAME)
        arrayMap["destinationLatitude"] = aCache!!.getAsString(ACacheConstant.COMPANY_LATITUDE)
        arrayMap["destinationLongitude"] = aCache!!.getAsString(ACacheConstant.COMPANY_LONGITUDE)
        tv_booking_navigation_name.text = aCache!!.getAsString(ACacheConstant.COMPANY_NAME)
        tv_booking_navigation_address.text = aCache!!.getAsString(ACacheConstant.COMPANY_ADDRESS)
    }

    //车辆是否上线
    fun postNavigation(array: ArrayMap<String, Any?>) {
        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.CHCEK_CAR_ISONLINE, arraycheck).flatMap { api ->
            when {
                api.status == "FAILED" -> Single.just(api)
                else -> Api.postRequest(UrlHelper.APPOINTMENT_NAVIGATION_SETAPPOINTMENTNAVIGATION, JsonUtils.toJson(array))
            }
        }.compose(RxHelper.io2mainSingle())
                .`as`<SingleSubscribeProxy<ApiResp<String>>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        when {
                            apiResp.status == "SUCCEED" -> {
                                ToastUtils.show("预约导航发送成功")
                                cl_booking_navigation.visibility = View.GONE
                            }
                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })
    }

    /**
     * On "SUCCEED", reads areaInfo, latitude and longitude from the response data. It stores them
     * as the origin in arrayMap, parses them into carLatlng, adds the car to the bounds and draws
     * the car marker labelled with areaInfo. It never clears the map before drawing, unlike
     * drawEnd.
     */
    fun getCarLocation(array: ArrayMap<String, Any?>) {
        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.XDAPP_RP_FINDLOCATIONLATESTBYVIN, array)
                .compose(RxHelper.io2mainSingle())
                .`as`<SingleSubscribeProxy<ApiResp<String>>>(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        when {
                            apiResp.status == "SUCCEED" -> {
                                val jsonResultHelper = JsonResultHelper(apiResp.data)

                                arrayMap["originName"] = jsonResultHelper.getContentByKey("areaInfo")
                                arrayMap["originLatitude"] = jsonResultHelper.getContentByKey("latitude")
                                arrayMap["originLongitude"] = jsonResultHelper.getContentByKey("longitude")
                                carLatlng = LatLng(jsonResultHelper.getContentByKey("latitude").toDouble(),
                                        jsonResultHelper.getContentByKey("longitude").toDouble())
                                boundsBuilder.include(carLatlng)
                                drawCar(carLatlng!!, jsonResultHelper.getContentByKey("areaInfo"))
                            }
                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })
    }

    /**
     * 地址、名字进行搜索后要展示在高德地图的样式，搜索到的地址点
     * @param mlatlng
     * @param searchtv
     */
    private fun drawEnd(mlatlng: LatLng, searchtv: String) {
        // Camera following is turned off first so the next location fix does not pull the camera
        // away from the fitted bounds.
        followMove = false
        // clear() removes every marker, including the car marker, which is why drawCar is called
        // again right after. The car marker is drawn only once getCarLocation has set carLatlng.
        mapv_booking_navigation.map.clear()

        carLatlng?.let { drawCar(it, "") }

        // The shared markerOption is reconfigured on every call, so only the newest destination
        // ends up on the freshly cleared map.
        markerOption.position(mlatlng)
        markerOption.snippet(searchtv)
        markerOption.draggable(true) //设置Marker可拖动
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_wxpickup_detail_end)))
        markerOption.isFlat = true //设置 marker 平贴地图效果
        mapv_booking_navigation.map.addMarker(markerOption)

        boundsBuilder.include(mlatlng)
        boundsBuilder.include(myLatlng)
        // Fits the camera to all points collected so far, with 250 px padding on the left, right
        // and top and 500 px at the bottom.
        aMap?.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder!!.build(), 250, 250, 250, 500))
    }

    /**
     * 车辆图标要展示在高德地图的样式，车辆的实时位置图标
     * @param mlatlng
     * @param searchtv
     */
    private fun drawCar(mlatlng: LatLng, searchtv: String) {
        val markerOption = MarkerOptions()
        markerOption.position(mlatlng)
        markerOption.snippet(searchtv)
        markerOption.draggable(true) //设置Marker可拖动
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_car_location)))
        markerOption.isFlat = true //设置 marker 平贴地图效果
        mapv_booking_navigation.map.addMarker(markerOption)
    }

    /**
     * The fix is turned into JSON and cityCode is read back from that JSON, so adCode is refreshed
     * on every fix. The camera recenters only while followMove is still true.
     */
    override fun onMyLocationChange(location: Location?) {
        PLog.e(JsonUtils.toJson(location))
        myLatlng = LatLng(location!!.latitude, location!!.longitude)

        var locationJson: String = JsonUtils.toJson(location)
        adCode = JsonResultUtils.helper(locationJson).getContentByKey("cityCode")

        if (followMove!!) {//手动移动地图后就不再移动
            //导航界面定位点
            aMap!!.animateCamera(CameraUpdateFactory.newLatLng(myLatlng))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled; a cancelled search leaves all state as it was.
        if (resultCode == Activity.RESULT_OK) {
            //目的地
            if (requestCode == 500) {
                cl_booking_navigation.visibility = View.VISIBLE
                var tip: Tip = data!!.getParcelableExtra("tip")
                arrayMap["destinationName"] = tip.name
                if (tip.point != null) {
                    arrayMap["destinationLatitude"] = tip.point.latitude
                    arrayMap["destinationLongitude"] = tip.point.longitude
                }
                tv_booking_navigation_name.text = tip.name
                tv_booking_navigation_address.text = tip.address

                if (tip.point != null) drawEnd(LatLng(tip.point.latitude, tip.point.longitude), tip.address)
                // The send dialog opens right after the pick.
                sendToAddress()
            }
            //修改家地址
            if (requestCode == 600) {
                var tip = data!!.getParcelableExtra<Tip>("tip")
                aCache!!.put(ACacheConstant.HOME_ADDRESS, tip.address)
                aCache!!.put(ACacheConstant.HOME_NAME, tip.name)
                if (tip.point != null) {
                    aCache!!.put(ACacheConstant.HOME_LATITUDE, tip.point.latitude.toString())
                    aCache!!.put(ACacheConstant.HOME_LONGITUDE, tip.point.longitude.toString())
                }

                tv_booking_navigation_homesetting.text = ""
                tv_booking_navigation_homesetting.setBackgroundResource(R.mipmap.icon_arrow_right)

                if (tip.point != null) drawEnd(LatLng(tip.point.latitude, tip.point.longitude), tip.address)
            }
            //修改公司地址
            if (requestCode == 700) {
                var tip = data!!.getParcelableExtra<Tip>("tip")
                aCache!!.put(ACacheConstant.COMPANY_ADDRESS, tip.address)
                aCache!!.put(ACacheConstant.COMPANY_NAME, tip.name)
                if (tip.point != null) {
                    aCache!!.put(ACacheConstant.COMPANY_LATITUDE, tip.point.latitude.toString())
                    aCache!!.put(ACacheConstant.COMPANY_LONGITUDE, tip.point.longitude.toString())
                }

                tv_booking_navigation_companysetting.text = ""
                tv_booking_navigation_companysetting.setBackgroundResource(R.mipmap.icon_arrow_right)

                if (tip.point != null) drawEnd(LatLng(tip.point.latitude, tip.point.longitude), tip.address)
            }
        }
    }
}
