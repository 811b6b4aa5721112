/*
 * Loads one driving trip from the server and shows it as a route on an AMap map plus a score panel
 * of counts and a suggestion. process forwards the saved state to the map view, reads the imei and
 * phone from Hawk into the shared arrayMap and calls getTripDetail; onNewIntent adds a tripId to
 * the same map and loads again. getTripDetail chains two requests: the trip detail fills the map
 * and panel, then a second request fetches the optimize suggestion. The map view's lifecycle
 * callbacks are forwarded from the activity's own, and the panel toggle keeps its next target in
 * panelTranslationY.
 */
package com.mibevel.rearviewmirror.ui.map.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.CollectionUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.DipUtil
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.utils.StringUtils
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils

import io.reactivex.Single

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_travel_track.*

import org.mym.plog.PLog

class TravelTrackActivity : BaseActivity(), View.OnClickListener {
    var aMap: AMap? = null
    var objectAnimatorY: ObjectAnimator? = null
    var panelTranslationY: Int? = null
    /**
     * Request parameters shared by every getTripDetail call; once onNewIntent puts a tripId here
     * it stays for later loads.
     */
    var arrayMap = ArrayMap<String, Any>()
    /**
     * run returns the layout resource id after PLog.empty() is called.
     */
    override fun loadContentLayout() = PLog.empty().run { R.layout.activity_travel_track }

    override fun process(savedInstanceState: Bundle?) {

        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)

        img_travel_track_back.setOnClickListener(this)
        img_travel_track_scroll.setOnClickListener(this)
        tv_travel_track_all.setOnClickListener(this)

        // panelTranslationY holds the next translationY target for the panel, starting at the expanded offset.
        panelTranslationY = DipUtil.dipToPixels(activity, 368)
        // The map view must get onCreate with the saved state before its map is read on the next
        // lines.
        mapv_travel_track.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapv_travel_track.map
        }
        // The first load sends only the stored imei and phone; no tripId is present until
        // onNewIntent supplies one.
        arrayMap["imei"] = Hawk.get(PrefConstant.USER_IMEI)
        arrayMap["phone"] = Hawk.get(PrefConstant.USER_PHONE)

        getTripDetail(arrayMap)


    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        PLog.e(intent.getStringExtra("tripId"))
        // Only a non-empty tripId reloads; clearing the map first removes the previous route and
        // markers so two trips are not drawn together. aMap is set in process, so it is non-null
        // here.
        if (!intent.getStringExtra("tripId").isNullOrEmpty()) {
            arrayMap["tripId"] = intent.getStringExtra("tripId")
            aMap!!.clear()
            getTripDetail(arrayMap)
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Each activity lifecycle callback is passed on to the map view, which needs them to
        // manage its own rendering and state.
        mapv_travel_track.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mapv_travel_track.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapv_travel_track.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        mapv_travel_track.onSaveInstanceState(outState)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_travel_track_back -> {
                finish()
            }
            R.id.tv_travel_track_all -> {
                ActivityUtils.startActivity(activity, AllTravelActivity::class.java)
            }

            R.id.img_travel_track_scroll -> {
                // Animates to the current target, then flips it: the first tap moves the panel to
                // the pixel value of 368dp, sets the target to 0, and the next tap brings it back
                // to 0.
                this.startPopsAnimTrans(panelTranslationY!!)
                if (panelTranslationY!! > 0) panelTranslationY = 0 else panelTranslationY = DipUtil.dipToPixels(activity, 368)
            }

        }
    }

    private fun startPopsAnimTrans(distance: Int) {
        // With a single value, ofFloat animates from the panel's current translationY to the
        // target over 200 ms.
        this.objectAnimatorY = ObjectAnimator.ofFloat(this.cl_travel_track, "translationY",
                *floatArrayOf(distance.toFloat()))
        if (this.objectAnimatorY != null) {
            objectAnimatorY!!.setDuration(200)
        }
        if (this.objectAnimatorY != null) {
            this.objectAnimatorY!!.start()
        }
    }


    /**
     * 获取行程详情
     *
     */
    fun getTripDetail(array: ArrayMap<String, Any>) {
        PLog.e(JSON.toJSONString(array))
        // The progress dialog shown here is dismissed in both subscriber callbacks at the end of
        // the chain.
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.XDAPP_DRIVINGBEHAVIOR_GETTRIPDETAIL, array)
                .compose(RxHelper.io2mainSingle())
                .doOnSuccess {
                    // Runs on the main thread after io2mainSingle, so views can be changed;
                    // responses with any other status leave the screen untouched.
                    if (it.status == "SUCCEED") {
                        val jsonResultHelper = JsonResultHelper(it.data)

                        // A missing or blank travelScore hides the panel and map;
                        // return@doOnSuccess leaves only this lambda, and flatMap repeats the same
                        // check to skip the second request.
                        if (jsonResultHelper.getContentByKey("travelScore") == null || jsonResultHelper.getContentByKey("travelScore").isBlank()) {
                            cl_travel_track.visibility = View.GONE
                            mapv_travel_track.visibility = View.GONE
                            return@doOnSuccess
                        } else {
                            cl_travel_track.visibility = View.VISIBLE
                            mapv_travel_track.visibility = View.VISIBLE
                        }


                        //处理轨迹
                        var hisLatestsList = jsonResultHelper.getContentByKey("hisLatests")
                        var keyMapsList = JsonUtils.getKeyMapsList(hisLatestsList)

                        val boundsBuilder = LatLngBounds.Builder()
                        if (!CollectionUtils.isEmpty(keyMapsList)) {
                            val latLngs = ArrayList<LatLng>()
                            for (i in keyMapsList.indices) {
                                latLngs.add(LatLng(keyMapsList[i]["latitude"]!!.toDouble(), keyMapsList[i]["longitude"]!!.toDouble()))
                                // latLngs[i] is the point just added, because both lists grow in
                                // step with i.
                                boundsBuilder.include(latLngs[i])

                            }
                            aMap!!.addPolyline(PolylineOptions().addAll(latLngs).width(10f).color(Color.parseColor("#BCA061")))
                        }

                        //处理起点 终点
                        val startlatLng = LatLng(jsonResultHelper.getContentByKey("startLatitude").toDouble(), jsonResultHelper.getContentByKey("startLongitude").toDouble())
                        val endlatLng = LatLng(jsonResultHelper.getContentByKey("endLatitude").toDouble(), jsonResultHelper.getContentByKey("endLongitude").toDouble())
                        // Start and end are always included, so the bounds are never empty even
                        // when the track list is empty.
                        boundsBuilder.include(startlatLng)
                        boundsBuilder.include(endlatLng)

                        //适配到地图
                        if (aMap != null) {
                            // Padding is left, right, top, bottom in pixels; the 1400 bottom
                            // padding pushes the fitted route into the upper part of the map.
                            aMap!!.animateCamera(
                                    CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(),
                                            150, 150, 150, 1400)
                            )
                        }

                        drawPosition(endlatLng)
                        drawCar(startlatLng)
                        tv_travel_track_number.text = jsonResultHelper.getContentByKey("travelScore")
                        cp_travel_track.setValue(jsonResultHelper.getContentByKey("travelScore").toFloat())
                        tv_travel_track_drivingdistance.text = StringUtils.keepTwoDecimal(jsonResultHelper.getContentByKey("travelMileage"))
                        // drivingTime is divided by 3600 and by 1000 before formatting, e.g.
                        // 5,400,000 becomes 1.5.
                        tv_travel_track_drivingtime.text = StringUtils.keepTwoDecimal(jsonResultHelper.getContentByKey("drivingTime").toDouble() / 3600 / 1000)
                        tv_travel_track_overtaking.text = jsonResultHelper.getContentByKey("overtakingNum")
                        // Each count is coloured by setTextViewColor after its text is set, so
                        // each value must be an integer string.
                        setTextViewColor(tv_travel_track_overtaking, jsonResultHelper.getContentByKey("overtakingNum"))
                        tv_travel_track_overtakingcount.text = jsonResultHelper.getContentByKey("overtakingDangerouslyNum")
                        setTextViewColor(tv_travel_track_overtakingcount, jsonResultHelper.getContentByKey("overtakingDangerouslyNum"))
                        tv_travel_track_cyclingroute.text = jsonResultHelper.getContentByKey("rideLineDriveNum")
                        setTextViewColor(tv_travel_track_cyclingroute, jsonResultHelper.getContentByKey("rideLineDriveNum"))
                        tv_travel_track_fatiguedriving.text = jsonResultHelper.getContentByKey("fatigueDrivingNum")
                        setTextViewColor(tv_travel_track_fatiguedriving, jsonResultHelper.getContentByKey("fatigueDrivingNum"))
                        tv_travel_track_carwarning.text = jsonResultHelper.getContentByKey("speedLimitAlarmNum")
                        setTextViewColor(tv_travel_track_carwarning, jsonResultHelper.getContentByKey("speedLimitAlarmNum"))
                        tv_travel_track_rapidacceleration.text = jsonResultHelper.getContentByKey("sharpSpeedUpNum")
                        setTextViewColor(tv_travel_track_rapidacceleration, jsonResultHelper.getContentByKey("sharpSpeedUpNum"))
                        tv_travel_track_rapiddeceleration.text = jsonResultHelper.getContentByKey("sharpSpeedDownNum")
                        setTextViewColor(tv_travel_track_rapiddeceleration, jsonResultHelper.getContentByKey("sharpSpeedDownNum"))
                        tv_travel_track_fastturn.text = jsonResultHelper.getContentByKey("sharpTurnNum")
                        setTextViewColor(tv_travel_track_fastturn, jsonResultHelper.getContentByKey("sharpTurnNum"))
                    }

                }
                .flatMap {
                    // FAILED responses pass through unchanged; other statuses parse the data again
                    // to decide whether a second request is needed.
                    if (it.status == "FAILED") {
                        Single.just(it)
                    } else {

                        val jsonResultHelper = JsonResultHelper(it.data)
                        if (jsonResultHelper.getContentByKey("travelScore") == null || jsonResultHelper.getContentByKey("travelScore").isBlank()) {
                            // With no score, the detail response itself reaches the subscriber,
                            // which then reads an optimize key from the detail data.
                            Single.just(it)
                        } else {
                            // This local map shadows the field, so the shared request parameters
                            // are not changed.
                            val arrayMap = ArrayMap<String, Any>()
                            arrayMap["id"] = jsonResultHelper.getContentByKey("id")
                            arrayMap["category"] = "ONCE"
                            // Asks for the suggestion for this one trip, using the id from the
                            // detail response and category ONCE.
                            Api.getRequest(UrlHelper.XDAPP_DRIVINGBEHAVIOR_OPTIMIZESUGGEST, arrayMap)
                        }
                    }
                }
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle<ApiResp<String>>(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    // Receives either the suggestion response or a passed-through detail response;
                    // the text is set only on SUCCEED.
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        if (apiResp.status == "SUCCEED") {
                            val jsonResultHelper = JsonResultHelper(apiResp.data)
                            tv_travel_track_optimizationsuggestionone.text = jsonResultHelper.getContentByKey("optimize")
                        }
                    }

                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }
                })


    }


    /**
     * @param latLng 终点
     */
    private fun drawPosition(latLng: LatLng) {
        // The end marker is flat and draggable and uses the end-position icon; drawCar builds the
        // same marker at the start point with the car icon.
        val markerOption = MarkerOptions()
        markerOption.position(latLng)
        markerOption.draggable(true)
        markerOption.icon(
                BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(resources, R.mipmap.icon_travel_track_endposition)
                )
        )
        markerOption.setFlat(true)
        aMap!!.addMarker(markerOption)
    }


    /**
     * @param latLng 起点
     */
    private fun drawCar(latLng: LatLng) {
        // Marks the trip's start point, called with startlatLng from getTripDetail.
        val markerOption = MarkerOptions()
        markerOption.position(latLng)
        markerOption.draggable(true)
        markerOption.icon(
                BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(resources, R.mipmap.icon_car_location)
                )
        )
        markerOption.setFlat(true)
        aMap!!.addMarker(markerOption)
    }

    fun setTextViewColor(textview: TextView, content: String) {
        // content must be an integer string, or parseInt throws NumberFormatException; the test is
        // strict, so 12 stays grey and 13 turns red.
        if (Integer.parseInt(content) > 12) {
            textview.setTextColor(Color.parseColor("#C63530"))
        } else {
            textview.setTextColor(Color.parseColor("#333333"))
        }
    }

}
