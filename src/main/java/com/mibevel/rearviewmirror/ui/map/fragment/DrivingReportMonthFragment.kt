/*
 * Shows one month's driving report. It requests the month report with the stored IMEI and phone
 * and fills the score, mileage, trip counts and event counts into the layout. When a score is
 * present, it then requests optimisation suggestions for the returned report id and shows them.
 * The request parameters live in one shared map, and a month string posted on the bus is stored in
 * that map before the report is requested again. The report and suggestion calls run as one
 * chained Single, so the progress dialog opened before the first request is closed by that chain's
 * final observer.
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
import com.mibevel.rearviewmirror.ui.map.widget.SelectMonthDialog
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils
import io.reactivex.Single
import io.reactivex.functions.Consumer
import org.joda.time.DateTime
import org.mym.plog.PLog
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

class DrivingReportMonthFragment : BaseFragment(), View.OnClickListener {
    var lists: List<HashMap<String, String>> = ArrayList()
    /**
     * Request parameters reused by every call to getTripDetail. "imei" and "phone" are set once in
     * process, and "month" is added and then overwritten by each month picked, so the first
     * request carries no month key.
     */
    var arrayMap = ArrayMap<String, Any>()
    override fun loadContentLayout() = R.layout.fragment_driving_report_month

    /**
     * Fills the parameter map before the first getTripDetail call, which reads it, then subscribes
     * to month picks and labels the selector with the current month.
     */
    override fun process(savedInstanceState: Bundle?) {
        arrayMap.put("imei", Hawk.get(PrefConstant.USER_IMEI))
        view!!.findViewById<TextView>(R.id.img_driving_report_month_select).setOnClickListener(this)
        arrayMap.put("phone",
            Hawk.get<String>(PrefConstant.USER_PHONE))
        getTripDetail(arrayMap)
        initObserve()
        val c = Calendar.getInstance()
        var mCurYear = c.get(Calendar.YEAR)
        var mCurMonth = c.get(Calendar.MONTH)
        // Calendar.MONTH is zero-based; show it like the dialog's "yyyy-MM"
        view!!.findViewById<TextView>(R.id.img_driving_report_month_select).text =
            "${mCurYear}-${String.format("%02d", mCurMonth + 1)}"
    }

    /**
     * Each month string received is written into the shared map under "month", so it stays there
     * for every later request, and the report is fetched again with it.
     */
    fun initObserve() {
        // The subscription is disposed when the view is destroyed, so a month picked after that
        // does not touch the destroyed view.
        RxBus.observe(RxBusConstant.SELECT_MONTH, String::class.java)
            .`as`(RxUtils.bindLifecycle(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY))
            .subscribe {
                arrayMap.put("month", it)
                view!!.findViewById<TextView>(R.id.img_driving_report_month_select).text = it
                getTripDetail(arrayMap)
            }
    }

    /**
     * Sends the month report request, then chains the suggestion request onto its result. The view
     * updates for the report happen in doOnSuccess, before flatMap decides whether the second
     * request is made.
     */
    fun getTripDetail(array: ArrayMap<String, Any>) {
        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.XDAPP_DRIVINGBEHAVIOR_GETMONTHREPORT, array)
            .compose(RxHelper.io2mainSingle())
            .doOnSuccess(object : Consumer<ApiResp<String>> {
                override fun accept(api:ApiResp<String>) {
                    // Views are filled only for status "SUCCEED"; any other status leaves them
                    // unchanged and the response passes on to flatMap.
                    if (api.status == "SUCCEED") {  // 获取出行详情，包含id
                        val json = JsonResultHelper(api.data)
                        // A blank or missing travelScore hides the whole report scroll view and
                        // skips the field updates. The return only leaves accept, so the response
                        // still reaches flatMap, which checks the same key.
                        if (json.getContentByKey("travelScore").isNullOrBlank()) {
                            view!!.findViewById<ScrollView>(R.id.sv_driving_report_month).visibility =
                                View.GONE
                            return
                        }
                        view!!.findViewById<ScrollView>(R.id.sv_driving_report_month).visibility =
                            View.VISIBLE
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_number).text =
                            json.getContentByKey("travelScore")
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_drivingdistance).text =
                            json.getContentByKey("travelMileage")
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_drivingcount).text =
                            json.getContentByKey("totalTripsNum")
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_fuel).text =
                            json.getContentByKey("travelOil")
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_drivingtime).text =
                            json.getContentByKey("drivingTime")
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_overtaking).text =
                            json.getContentByKey("overtakingDangerouslyNum")
                        // Each event count is both shown and coloured by setTextViewColor, which
                        // parses it as an Int, so a non-integer string here throws from inside
                        // doOnSuccess.
                        setTextViewColor(
                            view!!.findViewById(R.id.tv_driving_report_month_overtaking),
                            json.getContentByKey("overtakingDangerouslyNum")
                        )
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_overtakingcount).text =
                            json.getContentByKey("overtakingNum")
                        setTextViewColor(view!!.findViewById(R.id.tv_driving_report_month_overtakingcount),
                            json.getContentByKey("overtakingNum"))
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_cyclingroute).text =
                            json.getContentByKey("rideLineDriveNum")
                        setTextViewColor(
                            view!!.findViewById(R.id.tv_driving_report_month_cyclingroute),
                            json.getContentByKey("rideLineDriveNum")
                        )
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_fatiguedriving).text =
                            json.getContentByKey("fatigueDrivingNum")
                        setTextViewColor(view!!.findViewById(R.id.tv_driving_report_month_fatiguedriving),
                            json.getContentByKey("fatigueDrivingNum"))
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_carwarning).text =
                            json.getContentByKey("speedLimitAlarmNum")
                        setTextViewColor(view!!.findViewById(R.id.tv_driving_report_month_carwarning),
                            json.getContentByKey("speedLimitAlarmNum"))
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_rapidacceleration).text =
                            json.getContentByKey("sharpSpeedUpNum")
                        setTextViewColor(
                            view!!.findViewById(R.id.tv_driving_report_month_rapidacceleration),
                            json.getContentByKey("sharpSpeedUpNum")
                        )
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_rapiddeceleration).text =
                            json.getContentByKey("sharpSpeedDownNum")
                        setTextViewColor(view!!.findViewById(R.id.tv_driving_report_month_rapiddeceleration),
                            json.getContentByKey("sharpSpeedDownNum"))
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_fastturn).text =
                            json.getContentByKey("sharpTurnNum")
                        setTextViewColor(view!!.findViewById(R.id.tv_driving_report_month_fastturn),
                            json.getContentByKey("sharpTurnNum"))
                        // "integral" must parse as an Int. Above zero, for example 5, the points
                        // line is shown; at zero or below it is hidden.
                        if (json.getContentByKey("integral").toInt() > 0) {
                            view!!.findViewById<TextView>(R.id.tv_driving_report_month_text).text =
                                "获得${json.getContentByKey("integral")}积分"
                            view!!.findViewById<TextView>(R.id.tv_driving_report_month_text).visibility =
                                View.VISIBLE
                        } else {
                            view!!.findViewById<TextView>(R.id.tv_driving_report_month_text).visibility =
                                View.GONE
                        }
                        // The text is set again here on both branches, so a hidden label still
                        // holds the latest value.
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_text).text =
                            "获得${json.getContentByKey("integral")}积分"
                        setTextViewColor(view!!.findViewById(R.id.tv_driving_report_month_fastturn),
                            json.getContentByKey("sharpTurnNum"))
                        // travelScore is parsed as a Float for the ring. The blank check above
                        // means it is present here, but it must still be numeric.
                        view!!.findViewById<CircleProgress>(R.id.cp_driving_report_month).setValue(
                            json.getContentByKey(
                                "travelScore"
                            ).toFloat()
                        )
                    }
                }
            })
            .flatMap { api ->
                if (api.status == "FAILED") {
                    // A "FAILED" response is passed through unchanged, so no suggestion request is
                    // sent and the final observer receives the report response itself.
                    Single.just(api)
                } else {
                    // Any status other than "FAILED" reaches this branch, including statuses that
                    // doOnSuccess skipped.
                    val json = JsonResultHelper(api.data)
                    if (json.getContentByKey("travelScore").isNullOrBlank()) {
                        // Without a score the month report response is passed on. If its status is
                        // "SUCCEED", onApiSuccess then reads "optimize" and "sweet" from the
                        // report data rather than from a suggestion reply.
                        return@flatMap Single.just(api)
                    }
                    // The suggestion request uses its own map, holding the report "id" returned by
                    // the first call and the fixed category "MONTH", not the shared parameter map.
                    val array_ = ArrayMap<String, Any>()
                    array_["id"] = json.getContentByKey("id")
                    array_["category"] = "MONTH"
                    Api.getRequest(UrlHelper.XDAPP_DRIVINGBEHAVIOR_OPTIMIZESUGGEST, array_)
                }
            }
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                // Runs for whichever response the flatMap produced. The progress dialog opened in
                // getTripDetail is dismissed here and in onApiFailure.
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    if (apiResp.status == "SUCCEED") {
                        val json = JsonResultHelper(apiResp.data)
                        view!!.findViewById<TextView>(R.id.tv_driving_report_month_optimizationsuggestionone).text =
                            json.getContentByKey("optimize")
                        val sweet = json.getContentByKey("sweet")
                        // Two characters are cut from each end of the "sweet" text; for "ab12cd"
                        // (length 6), subSequence(2, 4) gives "12". The length check keeps the end
                        // index at or above the start: length 4 gives an empty string, and shorter
                        // strings leave the tip text unchanged.
                        if (sweet != null && sweet.length >= 4) {
                            view!!.findViewById<TextView>(R.id.tv_driving_report_month_tip).text =
                                sweet.subSequence(2, sweet.length - 2)
                        }
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })
    }

    private var selectMonthDialog: SelectMonthDialog? = null

    /**
     * One dialog instance is created on the first click and then reused. Each click sets its date
     * to the current month as "yyyy-MM" before showing it.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_driving_report_month_select -> {
                if (selectMonthDialog == null) {
                    selectMonthDialog = SelectMonthDialog(activity as BaseActivity, R.style.dl_bottom)
                }
                val dt = DateTime(System.currentTimeMillis())
                val d = dt.toString("yyyy-MM")
                selectMonthDialog!!.date = d
                selectMonthDialog!!.show()
            }
        }
    }

    // 字体变色
    fun setTextViewColor(textview: TextView, content: String) {
        // Counts above 12 get the first colour and counts of 12 or less get the second, so "13"
        // uses #C63530 and "12" uses #333333. The string must parse as an Int, or toInt throws
        // NumberFormatException.
        if (content.toInt() > 12) {
            textview.setTextColor(Color.parseColor("#C63530"))
        } else {
            textview.setTextColor(Color.parseColor("#333333"))
        }
    }
}
