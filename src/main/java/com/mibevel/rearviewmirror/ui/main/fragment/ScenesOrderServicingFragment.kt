/*
 * Shows scene orders fetched with request status "1" in a pull-to-refresh list and opens a detail
 * screen for a tapped row. process builds the adapter and list, fills the request map from the
 * phone and IMEI values stored in Hawk, and then calls refresh(). onRefresh passes that map to
 * getSceneRisk. On a SUCCEED reply, the callback replaces lists, shows or hides the no-data views
 * and appends the rows to the adapter. The lists field is shared between that callback and
 * onItemClick, which reads the rows from the most recent successful reply.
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
import com.mibevel.rearviewmirror.ui.main.adapter.ScenesOrderServicingAdapter
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils
import kotlinx.android.synthetic.main.fragment_scenes_order_servicing.*

class ScenesOrderServicingFragment : BaseFragment(), MultiItemTypeAdapter.OnItemClickListener,
    XRecyclerView.LoadingListener {

    // Receives the initial empty lists at construction. Later rows reach it only through clear and
    // appendHasHead, because reassigning the field does not change the adapter's reference.
    private var scenesOrderServicingAdapter: ScenesOrderServicingAdapter? = null
    // Request parameters kept for the fragment's lifetime and reused by every refresh.
    var arrayMap = ArrayMap<String, Any>()
    // Parsed rows of the latest successful reply, each a map of string fields that onItemClick
    // reads by adapter position.
    var lists: List<HashMap<String, String>> = ArrayList()

    override fun loadContentLayout(): Int {

        return R.layout.fragment_scenes_order_servicing

    }

    override fun process(savedInstanceState: Bundle?) {
        xrcy_scenes_order_servicing.setHasFixedSize(true)
        scenesOrderServicingAdapter = ScenesOrderServicingAdapter(context, R.layout.item_scenes_order_servicing, lists)
        scenesOrderServicingAdapter!!.setOnItemClickListener(this)
        xrcy_scenes_order_servicing.layoutManager = LinearLayoutManager(activity)
        xrcy_scenes_order_servicing.setRefreshProgressStyle(22)
        xrcy_scenes_order_servicing.setLoadingMoreProgressStyle(22)
        xrcy_scenes_order_servicing.setArrowImageView(R.mipmap.icon_down_arrow)
        xrcy_scenes_order_servicing.adapter = scenesOrderServicingAdapter
        xrcy_scenes_order_servicing.setLoadingListener(this)
        // The map is filled after the listener is set but before refresh(), so the first request
        // already carries tel, imei and status.
        arrayMap["tel"] = Hawk.get<String>(PrefConstant.USER_PHONE)
        arrayMap["imei"] = Hawk.get<String>(PrefConstant.USER_IMEI)
        //进行中
        arrayMap["status"] = "1"
        // With loading more off, onLoadMore is left empty and every refresh fetches the full list
        // in one request.
        xrcy_scenes_order_servicing.setLoadingMoreEnabled(false)
        xrcy_scenes_order_servicing.refresh()

    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return false
    }

    // Opens ScenesorderDetailActivity with the row's codeNumber and the flag "servicing". For
    // example, a tap at adapter position 3 reads lists[2].
    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        val bundle = Bundle()
        // position - 1 skips the list header
        bundle.putString("codeNumber", lists[position - 1]["codeNumber"])
        bundle.putString("flag", "servicing")
        ActivityUtils.startActivity(activity, bundle, ScenesorderDetailActivity::class.java)
    }

    // Loads the list for the given parameters. The subscription is tied to ON_DESTROY of this
    // fragment, and both callbacks touch its views.
    private fun getSceneRisk(array: ArrayMap<String, Any>) {
        Api.getRequest(UrlHelper.SCENERISK_GETSCENERISKLIST, array)
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    // Ends the refresh before the status check, so the indicator also stops for
                    // replies other than SUCCEED.
                    xrcy_scenes_order_servicing.refreshComplete()
                    // A status other than SUCCEED keeps the old rows and empty-state views
                    // unchanged.
                    if (apiResp.status == "SUCCEED") {
                        // Clearing first means the new rows replace the old ones instead of
                        // following them.
                        scenesOrderServicingAdapter?.clear()
                        // Reassigned rather than filled in place, so later clicks index the new
                        // rows.
                        lists = JsonUtils.getKeyMapsList(apiResp.data)
                        // An empty result shows the no-data image and text, and a non-empty one
                        // hides them.
                        if (CollectionUtils.isEmpty(lists)) {
                            img_scenes_order_undata.visibility = View.VISIBLE
                            tv_scenes_order_undata.visibility = View.VISIBLE
                        } else {
                            img_scenes_order_undata.visibility = View.GONE
                            tv_scenes_order_undata.visibility = View.GONE
                        }
                        // The same list is passed to the adapter, which keeps click positions and
                        // lists indexes offset by one.
                        scenesOrderServicingAdapter?.appendHasHead(lists)
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    // A failed request only stops the indicator, and the previous rows remain.
                    xrcy_scenes_order_servicing.refreshComplete()
                }

            })
    }

    // Left empty, because loading more is disabled in process.
    override fun onLoadMore() {

    }

    // Every refresh sends the arrayMap filled in process, so the query stays the same each time.
    override fun onRefresh() {
        getSceneRisk(arrayMap)
    }
}
