/*
 * Shows the signed-in user's trips as a paged, pull-to-refresh list, optionally limited by a date
 * picked in a bottom dialog. All requests share one parameter map holding phone, IMEI, page size,
 * page index and, once a date is chosen, an end time. Pull-to-refresh resets the index to 1 and
 * load-more sends the current index. Each successful non-empty page advances the index, so the
 * next load-more asks for the following page. A date arriving on the RxBus stores its millis as
 * the end time and refreshes the list; tapping a row opens that trip's track.
 */
package com.mibevel.rearviewmirror.ui.map.activity

import android.graphics.Color
import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.engine.sdk.library.xrecyclerview.XRecyclerView
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.CollectionUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.adapter.wrapper.MultiItemTypeAdapter
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.map.adapter.AllTravelAdapter
import com.mibevel.rearviewmirror.ui.map.widget.SelectDateDialog
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.mym.plog.PLog

/**
 * @description 所有行程界面
 */
class AllTravelActivity : BaseActivity(), View.OnClickListener, MultiItemTypeAdapter.OnItemClickListener,
        XRecyclerView.LoadingListener {
    /**
     * Next page to request. It only moves forward after a non-empty successful response, so a
     * failed load-more retries the same page.
     */
    var pageIndex = 1
    /**
     * Request parameters reused by every call; entries stay until overwritten, so an endTime set
     * once is sent with all later pages and refreshes.
     */
    var arrayMap: ArrayMap<String, Any> = ArrayMap()
    private var allTravelAdapter: AllTravelAdapter? = null
    /**
     * Holds only the most recent page parsed from the response, not the whole list shown.
     */
    var lists: List<HashMap<String, String>> = ArrayList()

    /**
     * Created on first tap of the date label and then reused for the life of the activity.
     */
    private var selectDateDialog: SelectDateDialog? = null

    override fun loadContentLayout(): Int = R.layout.activity_all_travel

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)

        findViewById<ImageView>(R.id.img_all_travel_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_all_travel_all).setOnClickListener(this)

        // Placeholder only; onRefresh and onLoadMore rewrite pageIndex before each request.
        arrayMap["pageIndex"] = pageIndex
        arrayMap["pageSize"] = "20"
        arrayMap["phone"] = Hawk.get<String>(PrefConstant.USER_PHONE)
        arrayMap["imei"] = Hawk.get<String>(PrefConstant.USER_IMEI)

        allTravelAdapter = AllTravelAdapter(activity as BaseActivity, R.layout.item_all_travel, lists)

        findViewById<XRecyclerView>(R.id.xrcy_all_travel)
                .layoutManager = LinearLayoutManager(activity)

        findViewById<XRecyclerView>(R.id.xrcy_all_travel)
                .setRefreshProgressStyle(22)
        findViewById<XRecyclerView>(R.id.xrcy_all_travel)
                .setLoadingMoreProgressStyle(22)

        allTravelAdapter!!.setOnItemClickListener(this)
        findViewById<XRecyclerView>(R.id.xrcy_all_travel)
                .setLoadingListener(this)
        findViewById<XRecyclerView>(R.id.xrcy_all_travel)
                .setArrowImageView(R.mipmap.icon_down_arrow)
        findViewById<XRecyclerView>(R.id.xrcy_all_travel)
                .adapter = allTravelAdapter

        // Requests a refresh on entry; this is the only place in setup that asks for data.
        findViewById<XRecyclerView>(R.id.xrcy_all_travel).refresh()

        initObserve()
    }

    /**
     * The subscription is disposed on ON_DESTROY, so dates posted after that are ignored.
     */
    fun initObserve() {
        RxBus.observe(RxBusConstant.SELECT_DATA, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe {
                    val format = DateTimeFormat.forPattern("yyyy-MM-dd")
                    findViewById<TextView>(R.id.tv_all_travel_all).text = it
                    // Expects text such as 2020-03-05; the formatter has no zone, so the result is
                    // midnight in the device's default time zone.
                    val workStartDateTime = DateTime.parse(it, format)
                    arrayMap["endTime"] = workStartDateTime.millis
                    findViewById<XRecyclerView>(R.id.xrcy_all_travel).refresh()
                }
    }

    /**
     * Both callbacks call refreshComplete first, so the header or footer spinner stops whatever
     * the outcome.
     */
    private fun getAllTravel(array: ArrayMap<String, Any>) {
        Api.getRequest(UrlHelper.XDAPP_DRIVINGBEHAVIOR_GETTRIPALL, array)
                .compose(RxHelper.io2mainSingle())
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiSingleObserver<String>() {
                    override fun onApiSuccess(apiResp: ApiResp<String>) {
                        findViewById<XRecyclerView>(R.id.xrcy_all_travel).refreshComplete()
                        // Any other status is treated as nothing received: lists, the index and
                        // the adapter stay as they were.
                        if (apiResp.status == "SUCCEED") {
                            lists = JsonUtils.getKeyMapsList(apiResp.data)
                            // An empty page means different things: on page 1 the list really has
                            // no trips, so it is cleared and the empty-state views appear; on a
                            // later page it means no more data.
                            if (CollectionUtils.isEmpty(lists)) {
                                PLog.empty()
                                if (pageIndex == 1) {
                                    allTravelAdapter!!.clear()
                                    findViewById<ImageView>(R.id.img_all_travel_undata).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.tv_all_travel_undata).visibility = View.VISIBLE
                                } else {
                                    findViewById<XRecyclerView>(R.id.xrcy_all_travel).setNoMore(true)
                                }
                                return
                            }
                            // Clearing only on page 1 makes a refresh replace the rows, while
                            // load-more appends to them.
                            if (pageIndex == 1) allTravelAdapter!!.clear()
                            findViewById<ImageView>(R.id.img_all_travel_undata).visibility = View.GONE
                            findViewById<TextView>(R.id.tv_all_travel_undata).visibility = View.GONE
                            // Example: a refresh sends 1, returns 20 rows and leaves 2 here, so
                            // the next load-more requests page 2.
                            pageIndex++
                            allTravelAdapter?.appendHasHead(lists)
                        }
                    }

                    // pageIndex is not touched, so the same page can be requested again.
                    override fun onApiFailure(apiResp: ApiResp<String>) {
                        findViewById<XRecyclerView>(R.id.xrcy_all_travel).refreshComplete()
                    }
                })
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // position includes the list header, hence the offset
        val bean = allTravelAdapter!!.datas[position - 1] as HashMap<String, String>
        val bundle = Bundle()
        // Only the trip's id is passed on; TravelTrackActivity receives it under the key tripId.
        bundle.putString("tripId", bean["id"])
        ActivityUtils.startActivity(activity,
                bundle, TravelTrackActivity::class.java)
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) = false

    /**
     * Resetting to 1 makes the success handler clear the old rows before adding the new ones.
     */
    override fun onRefresh() {
        pageIndex = 1
        arrayMap["pageIndex"] = pageIndex
        getAllTravel(arrayMap)
    }

    override fun onLoadMore() {
        arrayMap["pageIndex"] = pageIndex
        getAllTravel(arrayMap)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_all_travel_back -> finish()
            R.id.tv_all_travel_all -> {
                if (selectDateDialog == null) {
                    selectDateDialog = SelectDateDialog(activity as BaseActivity, R.style.dl_bottom)
                }
                val time = System.currentTimeMillis()
                val currentTime = DateTime(time).toString("yyyy-MM-dd")
                // Each open starts the picker at today and flag 0, whatever date was chosen
                // before.
                selectDateDialog!!.date = currentTime
                selectDateDialog!!.flag = 0
                selectDateDialog!!.show()
            }
        }
    }
}
