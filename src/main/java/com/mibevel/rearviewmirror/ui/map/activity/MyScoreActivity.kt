/*
 * Shows the signed-in user's points detail: the total arrives as the "SCORE" intent extra, while
 * the itemized rows come from a single request keyed by the phone number read from Hawk. process
 * wires the back button and the list, then calls getMyScore once. Its success callback either
 * hands the rows to the adapter or reveals the empty-state image and text. There is no paging or
 * retry, and a failed request leaves the screen as it was.
 */
package com.mibevel.rearviewmirror.ui.map.activity

import android.os.Bundle
import android.util.ArrayMap
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.CollectionUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.map.adapter.MyScoreAdapter
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxUtils

import kotlinx.android.synthetic.main.activity_my_scores.*

/**
 * 我的积分
 */
class MyScoreActivity : BaseActivity(), View.OnClickListener {
    override fun loadContentLayout(): Int {
        return R.layout.activity_my_scores
    }

    private var myScoreAdapter: MyScoreAdapter?=null
    // Request parameters; only the "phone" entry is put, in process, before getMyScore is called.
    var  arrayMap : ArrayMap<String,Any> = ArrayMap()
    var lists: List<HashMap<String, String>> = ArrayList()
    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, -1)
        StatusBarUtil.setStatusBarLightMode(this)
        img_my_scores_back.setOnClickListener(this)
        myScoreAdapter = MyScoreAdapter(activity as BaseActivity, R.layout.item_my_scores, lists)
        rcy_my_scores.layoutManager = LinearLayoutManager(activity)
        rcy_my_scores.setHasFixedSize(true)
        rcy_my_scores.adapter = myScoreAdapter
        arrayMap.put("phone",Hawk.get(PrefConstant.USER_PHONE))
        getMyScore(arrayMap)
        // The total is shown exactly as the caller passed it, not summed from the detail rows.
        tv_my_scores_total.text=intent.getStringExtra("SCORE")
    }

    /**
     * 获取积分明细
     */
    private fun getMyScore(array:ArrayMap<String,Any>){
       Api.getRequest<String>(UrlHelper.PC_INTEGRALDETAIL,array)
           .compose(RxHelper.io2mainSingle())
           .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
           .subscribe(object :ApiSingleObserver<String>(){
               override fun onApiSuccess(apiResp: ApiResp<String>) {
                   // Any status other than "SUCCEED" is ignored, so neither the empty-state views
                   // nor the list change.
                   if (apiResp.status== "SUCCEED"){
                       lists=JsonUtils.getKeyMapsList(apiResp.data)
                       // An empty result shows the empty-state image and text; otherwise both are
                       // hidden and the rows go to the adapter through appendHasHead.
                       if (CollectionUtils.isEmpty(lists)){
                           img_my_scores_undata.visibility = View.VISIBLE
                           tv_my_scores_undata.visibility = View.VISIBLE
                       }else{
                           img_my_scores_undata.visibility = View.GONE
                           tv_my_scores_undata.visibility = View.GONE
                           myScoreAdapter?.appendHasHead(lists)
                       }
                   }
               }

               // Left empty, so a failed request changes nothing on screen.
               override fun onApiFailure(apiResp: ApiResp<String>) {
               }
           })
    }



    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_my_scores_back -> finish()
        }
    }

}
