/*
 * Lists scene orders fetched with request status "2" in a pull-to-refresh list and opens a detail
 * screen when a row is tapped. process fills the shared request map from the phone and IMEI values
 * stored in Hawk, wires the adapter to the list, and then calls refresh(). onRefresh sends that
 * map through getSceneRisk. Its success callback replaces the lists field with the parsed rows,
 * toggles the empty-state views and hands the rows to the adapter. onItemClick reads the same
 * lists field, so it always matches the rows from the latest successful reply.
 */
package com.mibevel.rearviewmirror.ui.main.fragment

import android.os.Bundle
import android.util.ArrayMap
import android.view.View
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
import com.mibevel.rearviewmirror.base.BaseFragment
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.activity.ScenesorderDetailActivity
import com.mibevel.rearviewmirror.ui.main.adapter.ScenesOrderFailAdapter
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils
import kotlinx.android.synthetic.main.fragment_scenes_order_fail.*

class ScenesOrderFailFragment : BaseFragment(), MultiItemTypeAdapter.OnItemClickListener,
    XRecyclerView.LoadingListener {

    // Built in process around the initial empty lists. Reassigning the lists field later does not
    // reach the adapter, so new rows arrive only through clear and appendHasHead.
    private var scenesOrderServicingAdapter: ScenesOrderFailAdapter? = null
    // Query parameters filled once in process and sent unchanged with every refresh.
    var arrayMap = ArrayMap<String, Any>()
    // Rows from the last successful reply, each a map of string fields. onItemClick looks up
    // codeNumber here by adapter position.
    var lists: List<HashMap<String, String>> = ArrayList()
    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return false
    }

    // Sends the tapped row's codeNumber and the flag "fail" to ScenesorderDetailActivity. For
    // example, the first data row is at adapter position 1 and reads lists[0].
    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        val bundle = Bundle()
        // position - 1 skips the list header
        bundle.putString("codeNumber", lists[position - 1]["codeNumber"])
        //失败功能
        bundle.putString("flag", "fail")
        ActivityUtils.startActivity(activity, bundle, ScenesorderDetailActivity::class.java)
    }

    override fun loadContentLayout(): Int {

        return R.layout.fragment_scenes_order_fail

    }

    // The parameters are set before refresh() is called, so any request started from it carries
    // tel, imei and status.
    override fun process(savedInstanceState: Bundle?) {
        xrcy_scenes_order_fail.setHasFixedSize(true)
        arrayMap["tel"] = Hawk.get<String>(PrefConstant.USER_PHONE)
        arrayMap["imei"] = Hawk.get<String>(PrefConstant.USER_IMEI)
        // "2" is the only value that separates this list's query from the servicing list, which
        // sends "1".
        arrayMap["status"] = "2"

        scenesOrderServicingAdapter = ScenesOrderFailAdapter(context, R.layout.item_scenes_order_fail, lists)
        scenesOrderServicingAdapter!!.setOnItemClickListener(this)
        xrcy_scenes_order_fail.layoutManager = LinearLayoutManager(activity)
        xrcy_scenes_order_fail.setRefreshProgressStyle(22)
        xrcy_scenes_order_fail.setLoadingMoreProgressStyle(22)
        xrcy_scenes_order_fail.setArrowImageView(R.mipmap.icon_down_arrow)
        xrcy_scenes_order_fail.adapter = scenesOrderServicingAdapter
        xrcy_scenes_order_fail.setLoadingListener(this)
        // Loading more is turned off, so onLoadMore has nothing to do, and each refresh reloads
        // the whole list.
        xrcy_scenes_order_fail.setLoadingMoreEnabled(false)
        xrcy_scenes_order_fail.refresh()

    }

    // Requests the scene list with the given parameters. The subscription is bound to this
    // fragment's ON_DESTROY event, and the callbacks below update views.
    private fun getSceneRisk(array: ArrayMap<String, Any>) {
        Api.getRequest(UrlHelper.SCENERISK_GETSCENERISKLIST, array)
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    // The indicator is stopped before the status is checked, so a reply that is
                    // not SUCCEED still ends the pull.
                    xrcy_scenes_order_fail.refreshComplete()
                    // Any other status leaves the current rows and the empty-state views as they
                    // were.
                    if (apiResp.status == "SUCCEED") {
                        // Clearing before appending stops rows from piling up across refreshes.
                        scenesOrderServicingAdapter?.clear()
                        lists = JsonUtils.getKeyMapsList(apiResp.data)
                        // An empty result shows the no-data image and text. Otherwise both are
                        // hidden.
                        if (CollectionUtils.isEmpty(lists)) {
                            img_scenes_order_fail_undata.visibility = View.VISIBLE
                            tv_scenes_order_fail_undata.visibility = View.VISIBLE
                        } else {
                            img_scenes_order_fail_undata.visibility = View.GONE
                            tv_scenes_order_fail_undata.visibility = View.GONE
                        }
                        // The adapter gets the same list that onItemClick indexes with position -
                        // 1.
                        scenesOrderServicingAdapter?.appendHasHead(lists)
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    // On failure only the indicator is stopped, and rows from the previous success
                    // stay on screen.
                    xrcy_scenes_order_fail.refreshComplete()
                }

            })

    }

    override fun onLoadMore() {

    }

    // Each refresh resends the same arrayMap, so the query does not change after process.
    override fun onRefresh() {
        getSceneRisk(arrayMap)
    }
}
