/*
 * Shows a weekly driving report: it fetches the week's scores and event counts, fills the views,
 * then fetches optimisation advice tied to that report. process seeds the shared request map with
 * imei and phone, fires the first request and starts listening for week choices on the RxBus
 * SELECT_WEEK channel. Each week chosen there writes startTime and endTime into the same map and
 * repeats getTripDetail, so later requests keep the last chosen range. Tapping the range text
 * opens a SelectWeekDialog set to the current year and month. Both Rx subscriptions end at the
 * view lifecycle's ON_DESTROY.
 */
package com.mibevel.rearviewmirror.ui.map.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.alibaba.fastjson.JSON
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.BaseFragment
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.map.widget.CircleProgress
import com.mibevel.rearviewmirror.ui.map.widget.SelectWeekDialog
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import io.reactivex.Single

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_driving_report_week.*

import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.mym.plog.PLog

class DrivingReportWeekFragment : BaseFragment(), View.OnClickListener {

    /**
     * Created on the first tap of the range text and then reused, so its state persists between
     * openings.
     */
    private var selectWeekDialog: SelectWeekDialog? = null
    /**
     * Request parameters shared by every getTripDetail call; process and the SELECT_WEEK observer
     * write into it in place, and keys are never removed.
     */
    var arrayMap: ArrayMap<String, Any> = ArrayMap<String, Any>()
    var lists: List<HashMap<String, String>> = ArrayList()

    override fun loadContentLayout(): Int {
        return R.layout.fragment_driving_report_week
    }

    override fun process(savedInstanceState: Bundle?) {
        // The first request carries only imei and phone; startTime and endTime are added only when
        // a SELECT_WEEK value arrives.
        arrayMap["imei"] = Hawk.get(PrefConstant.USER_IMEI)
        arrayMap["phone"] = Hawk.get(PrefConstant.USER_PHONE)
        // Default range shown: last week's Monday to Sunday
        val date = DateTime.now()
        // Joda weeks start on Monday, so on a Sunday the MONDAY value is six days earlier and
        // SUNDAY is today; subtracting 7 days from both moves the pair back one whole week.
        val datemonday = date.withDayOfWeek(DateTimeConstants.MONDAY)
        val datesunday = date.withDayOfWeek(DateTimeConstants.SUNDAY)
        val datemondayText = datemonday.minusDays(7).toString("yyyy-MM-dd")
        val datesundayText = datesunday.minusDays(7).toString("yyyy-MM-dd")
        val text = "$datemondayText~$datesundayText"
        tv_driving_report_week_select.text = text
        // The report is requested before the click listener and the observer are set up.
        getTripDetail(arrayMap)
        tv_driving_report_week_select.setOnClickListener(this)
        initObserve()
    }

    fun initObserve() {
        // The bound subscription is disposed at the view's ON_DESTROY, so a week chosen after that
        // no longer touches the views.
        RxBus.observe(RxBusConstant.SELECT_WEEK, String::class.java).`as`(RxUtils.bindLifecycle(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    // The value is expected in the same "start~end" form that process puts in the
                    // text, e.g. "2000-01-03~2000-01-09" gives startTime "2000-01-03" and endTime
                    // "2000-01-09".
                    arrayMap["startTime"] = it.split("~")[0]
                    arrayMap["endTime"] = it.split("~")[1]
                    tv_driving_report_week_select.text = it
                    getTripDetail(arrayMap)
                }
    }

    /**
     * Chains two requests: the week report fills the stats, then its id drives a second request
     * whose result fills the advice text.
     */
    fun getTripDetail(array: ArrayMap<String, Any>) {
        PLog.e(JSON.toJSONString(array))
        // The dialog stays up until one of the observer's callbacks dismisses it.
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.XDAPP_DRIVINGBEHAVIOR_GETWEEKREPORT, array)
                .compose(RxHelper.io2mainSingle())
                .doOnSuccess { api ->
                    if (api.status == "SUCCEED") {
                        val jsonResultHelper = JsonResultHelper(api.data)
                        var travelScore = jsonResultHelper.getContentByKey("travelScore")
                        // A blank travelScore means the week has no report, so the whole scroll
                        // view is hidden and nothing else is filled.
                        if (travelScore.isNullOrBlank()) {
                            sv_driving_report_week.visibility = View.GONE
                        } else {
                            sv_driving_report_week.visibility = View.VISIBLE
                            tv_driving_report_week_number.text = jsonResultHelper.getContentByKey("travelScore")
                            tv_driving_report_week_drivingdistance.text = jsonResultHelper.getContentByKey("travelMileage")
                            tv_driving_report_week_drivingcount.text = jsonResultHelper.getContentByKey("totalTripsNum")
                            tv_driving_report_week_fuel.text = jsonResultHelper.getContentByKey("travelOil")
                            tv_driving_report_week_drivingtime.text = jsonResultHelper.getContentByKey("drivingTime")
                            tv_driving_report_week_overtaking.text = jsonResultHelper.getContentByKey("overtakingDangerouslyNum")
                            setTextViewColor(tv_driving_report_week_overtaking, jsonResultHelper.getContentByKey("overtakingDangerouslyNum"))
                            tv_driving_report_week_overtakingcount.text = jsonResultHelper.getContentByKey("overtakingNum")
                            setTextViewColor(tv_driving_report_week_overtakingcount, jsonResultHelper.getContentByKey("overtakingNum"))
                            tv_driving_report_week_cyclingroute.text = jsonResultHelper.getContentByKey("rideLineDriveNum")
                            setTextViewColor(tv_driving_report_week_cyclingroute, jsonResultHelper.getContentByKey("rideLineDriveNum"))
                            tv_driving_report_week_fatiguedriving.text = jsonResultHelper.getContentByKey("fatigueDrivingNum")
                            setTextViewColor(tv_driving_report_week_fatiguedriving, jsonResultHelper.getContentByKey("fatigueDrivingNum"))
                            tv_driving_report_week_carwarning.text = jsonResultHelper.getContentByKey("speedLimitAlarmNum")
                            setTextViewColor(tv_driving_report_week_carwarning, jsonResultHelper.getContentByKey("speedLimitAlarmNum"))
                            tv_driving_report_week_rapidacceleration.text = jsonResultHelper.getContentByKey("sharpSpeedUpNum")
                            setTextViewColor(tv_driving_report_week_rapidacceleration, jsonResultHelper.getContentByKey("sharpSpeedUpNum"))
                            tv_driving_report_week_rapiddeceleration.text = jsonResultHelper.getContentByKey("sharpSpeedDownNum")
                            setTextViewColor(tv_driving_report_week_rapiddeceleration, jsonResultHelper.getContentByKey("sharpSpeedDownNum"))
                            tv_driving_report_week_fastturn.text = jsonResultHelper.getContentByKey("sharpTurnNum")
                            setTextViewColor(tv_driving_report_week_fastturn, jsonResultHelper.getContentByKey("sharpTurnNum"))
                            // travelScore also sets the circular progress value; it must parse as
                            // a float.
                            cp_driving_report_week.setValue(jsonResultHelper.getContentByKey("travelScore").toFloat())
                        }
                    }
                }.flatMap {
                    // A FAILED report is passed on unchanged, and the status assignment leaves it
                    // as it was.
                    if (it.status == "FAILED") {
                        it.status = "FAILED"
                        Single.just(it)
                    } else {
                        val jsonResultHelper = JsonResultHelper(it.data)
                        val travelScore = jsonResultHelper.getContentByKey("travelScore")
                        // With no score there is no report id, so the report response itself
                        // reaches the observer, which then reads optimize and sweet from the
                        // report data.
                        if (travelScore.isNullOrBlank()) {
                            Single.just(it)
                        } else {
                            // The advice request is keyed only by the report's id and the fixed
                            // category WEEK, not by imei or the date range.
                            val params = ArrayMap<String, Any>()
                            params.set("id", jsonResultHelper.getContentByKey("id"))
                            params.set("category", "WEEK")
                            Api.getRequest(UrlHelper.XDAPP_DRIVINGBEHAVIOR_OPTIMIZESUGGEST, params)
                        }
                    }
                }.compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    // Receives either the advice response or the passed-through report response,
                    // depending on the flatMap branch.
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                        if (apiResp.status == "SUCCEED") {
                            val jsonResultHelper = JsonResultHelper(apiResp.data)
                            tv_driving_report_week_optimizationsuggestionone.text = jsonResultHelper.getContentByKey("optimize")
                            val jsonResultHelpersweet = jsonResultHelper.getContentByKey("sweet")
                            // At least 4 characters keeps the end index at or above the start
                            // index 2; length 4 gives an empty tip, while length 3 would give end
                            // 1, below start 2.
                            if (jsonResultHelpersweet != null && jsonResultHelpersweet.length >= 4) {
                                // This drops two characters from each end, so a value of length 10
                                // keeps its middle 6.
                                tv_driving_report_week_tip.text = jsonResultHelpersweet.subSequence(2, jsonResultHelpersweet.length - 2)
                            }
                        }
                    }
                    // Only dismisses the progress dialog; the views keep whatever the doOnSuccess
                    // step or an earlier request put in them.
                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        DialogUtils.dismissProgressDialog()
                    }

                })
    }

    /**
     * Highlights an event count: values above 12 get the first color and all others the second,
     * e.g. 13 is highlighted and 12 is not.
     */
    fun setTextViewColor(textview: TextView, content: String) {
        // parseInt throws on a null, blank or non-integer count.
        if (Integer.parseInt(content) > 12) {
            textview.setTextColor(Color.parseColor("#C63530"))
        } else {
            textview.setTextColor(Color.parseColor("#333333"))
        }
    }

    override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.tv_driving_report_week_select -> {
                // Built once with the hosting BaseActivity and the dl_bottom style; later taps
                // reuse the same instance.
                if (selectWeekDialog == null) {
                    selectWeekDialog = SelectWeekDialog(activity as BaseActivity, R.style.dl_bottom)
                }
                val nowDate = System.currentTimeMillis()
                val date = DateTime(nowDate)
                // The dialog is given only the current year and month (e.g. "2000-01"), set again
                // on every tap, not the range currently shown.
                val st = date.toString("yyyy-MM")
                selectWeekDialog!!.date = st
                selectWeekDialog!!.show()
            }
        }
    }

}
