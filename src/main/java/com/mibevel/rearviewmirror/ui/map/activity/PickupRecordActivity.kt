/*
 * Lists the user's vehicle pickup records page by page and opens a detail screen for a tapped
 * record. process fills the shared arrayMap with vin and ownerId, then triggers the list's
 * refresh. onRefresh and onLoadMore both write the current pageIndex into that same map and call
 * getPickupRecord. The success callback advances pageIndex only after a non-empty page, clears the
 * adapter whenever page 1 returns, and either toggles the empty-state views or marks the end of
 * data. onItemClick copies one record's fields into a Bundle for WXPickupDetailActivity.
 */
package com.mibevel.rearviewmirror.ui.map.activity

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
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.map.adapter.PickupRecordAdapter
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils

import kotlinx.android.synthetic.main.activity_pickup_record.*

import org.mym.plog.PLog

/**
 * 接送车记录
 */
class PickupRecordActivity : BaseActivity(), View.OnClickListener, MultiItemTypeAdapter.OnItemClickListener, XRecyclerView.LoadingListener {
    override fun loadContentLayout(): Int {
        return R.layout.activity_pickup_record
    }

    private var pickupRecordAdapter: PickupRecordAdapter?=null
     /**
      * Next page to request, starting at 1; onRefresh resets it and it is incremented only when a
      * page returns rows.
      */
     var pageIndex=1
     /**
      * Shared request parameters: vin and ownerId are set once, and pageIndex is overwritten
      * before every call.
      */
     var arrayMap : ArrayMap<String, Any> = ArrayMap()
   var lists: List<HashMap<String, String>> = ArrayList()

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, -1)
        StatusBarUtil.setStatusBarLightMode(this)
        img_pickup_record_back.setOnClickListener(this)
        pickupRecordAdapter = PickupRecordAdapter(activity as BaseActivity, R.layout.item_pickup_record, lists)
        xrcy_pickup_record.layoutManager = LinearLayoutManager(activity)
        xrcy_pickup_record.setRefreshProgressStyle(22)
        xrcy_pickup_record.setLoadingMoreProgressStyle(22)
        xrcy_pickup_record.setArrowImageView(R.mipmap.icon_down_arrow)
        xrcy_pickup_record.adapter = pickupRecordAdapter
        pickupRecordAdapter!!.setOnItemClickListener(this)
        xrcy_pickup_record.setLoadingListener(this)
        // These entries go in before refresh() so that the request it leads to carries them.
        arrayMap.put("vin",Hawk.get(PrefConstant.USER_VIN))
        arrayMap.put("ownerId",Hawk.get(PrefConstant.OWNER_ID))
         xrcy_pickup_record.refresh()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_pickup_record_back -> finish()
        }
    }

    /**
     * 接送车记录
     */
    private fun getPickupRecord(array: ArrayMap<String, Any>){
      Api.getRequest<String>(UrlHelper.XDAPP_RP_QUERYPICKRECORDBYVINORFRIEND,array)
          .compose(RxHelper.io2mainSingle())
          .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
          .subscribe(object :ApiSingleObserver<String>(){
              override fun onApiSuccess(apiResp: ApiResp<String>) {
                  // Runs for both refresh and load-more replies, ahead of the status check, so the
                  // loading indicator stops even when the status is not "SUCCEED".
                  xrcy_pickup_record.refreshComplete()
                  if (apiResp.status== "SUCCEED"){
                      lists=JsonUtils.getKeyMapsList(apiResp.data)
                      if (CollectionUtils.isEmpty(lists)){
                          PLog.empty()
                          // An empty first page clears the old rows and shows the empty-state
                          // views; an empty later page only tells the list there is no more data.
                          if (pageIndex==1){
                              pickupRecordAdapter!!.clear()
                              img_pickup_record_undata.visibility = View.VISIBLE
                              tv_pickup_record_undata.visibility = View.VISIBLE
                          }else{
                              xrcy_pickup_record.setNoMore(true)
                          }
                      }else{
                          // Page 1 replaces the list and later pages are appended. Example: after
                          // page 1 returns rows, pageIndex becomes 2, so the next onLoadMore asks
                          // for page 2.
                          if (pageIndex==1){
                              pickupRecordAdapter!!.clear()
                          }
                          img_pickup_record_undata.visibility = View.GONE
                          tv_pickup_record_undata.visibility = View.GONE
                          pageIndex++
                          pickupRecordAdapter?.appendHasHead(lists)
                      }
                  }
              }

              // pageIndex is untouched on failure, so the next load-more asks for the same page
              // again.
              override fun onApiFailure(apiResp: ApiResp<String>) {
                  xrcy_pickup_record.refreshComplete()
              }
          })
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        // The click position is one ahead of the data index, so a tap reported at position 3 reads
        // datas[2]; the cast assumes every item is a string map.
        val bean = pickupRecordAdapter!!.datas[position - 1] as HashMap<String, String>
        // Keys are copied under the same names; a key missing from the record is put as null.
        val bundle=Bundle().apply {
            putString("createTime",bean["createTime"])
            putString("endLatitude",bean["endLatitude"])
            putString("endLongitude",bean["endLongitude"])
            putString("endTime",bean["endTime"])
            putString("friendLocation",bean["friendLocation"])
            putString("phoneNum",bean["phoneNum"])
            putString("ownerLocation",bean["ownerLocation"])
            putString("startLatitude",bean["startLatitude"])
            putString("startLongitude",bean["startLongitude"])
            putString("startTime",bean["startTime"])
            putString("status",bean["status"])
        }
        ActivityUtils.startActivity(activity,bundle, WXPickupDetailActivity::class.java)

    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return false
    }

    override fun onRefresh() {
        // Starting over at page 1 makes the success callback clear the adapter before it adds
        // rows.
        pageIndex=1
        arrayMap.put("pageIndex",pageIndex)
        getPickupRecord(arrayMap)
    }

    override fun onLoadMore() {
        arrayMap.put("pageIndex",pageIndex)
        getPickupRecord(arrayMap)
    }


}
