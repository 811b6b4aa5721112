/*
 * Shows the signed-in user's devices in a pull-to-refresh list and opens a device's detail screen
 * when a row is tapped. process sets up the list, puts the user's phone into arrayMap and starts a
 * refresh. Every refresh calls onRefresh, which sends arrayMap to the device-list request. A
 * refresh can come from the first load, a new intent or a REFRESH_DEVICES bus event. A successful
 * response replaces lists, shows or hides the empty-state views and adds the rows, and it may also
 * save the first device's identifiers.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.content.Intent
import android.graphics.Color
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
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.main.adapter.MydeviceAdapter
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_mydevice.*

import org.mym.plog.PLog

/**
 * 我的设备列表
 */
class MydeviceActivity : BaseActivity(), View.OnClickListener, MultiItemTypeAdapter.OnItemClickListener, XRecyclerView.LoadingListener {
    private var mydeviceAdapter: MydeviceAdapter? = null
    /**
     * Replaced on each successful response; onItemClick indexes into this field, so it must stay
     * in step with the rows added to the adapter.
     */
    var lists: List<HashMap<String, String>> = mutableListOf()
    /**
     * Request parameters: only "phone" is set, once in process, and the same map is sent by every
     * refresh.
     */
    var arrayMap: ArrayMap<String, Any> = ArrayMap()



    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_mydevice
    }

    override fun process(savedInstanceState: Bundle?) {


        StatusBarUtil.setColor(this, Color.WHITE)

        StatusBarUtil.setStatusBarLightMode(this)
        img_mydevice_back.setOnClickListener(this)
        tv_mydevice_add.setOnClickListener(this)


        // Must be filled before refresh() below, because that refresh sends this map.
        arrayMap["phone"] = Hawk.get<String>(PrefConstant.USER_PHONE)

        mydeviceAdapter = MydeviceAdapter(activity, R.layout.item_mydevice, lists)

        mydeviceAdapter!!.setOnItemClickListener(this)

        xrcy_mydevice.layoutManager = LinearLayoutManager(activity)

        xrcy_mydevice.setRefreshProgressStyle(22)
        xrcy_mydevice.setLoadingMoreProgressStyle(22)
        xrcy_mydevice.setArrowImageView(R.mipmap.icon_down_arrow)
        xrcy_mydevice.adapter = mydeviceAdapter
        xrcy_mydevice.setLoadingListener(this)
        // Loading more is turned off, so onLoadMore stays empty and data is only loaded by
        // refreshing.
        xrcy_mydevice.isLoadingMoreEnabled = false

        xrcy_mydevice.refresh()

        refreshMydevice()
    }

    private fun refreshMydevice() {
        // The subscription lasts until ON_DESTROY; the String payload is ignored and each event
        // just reloads the list.
        RxBus.observe(RxBusConstant.REFRESH_DEVICES, String::class.java)
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : Consumer<String> {
                override fun accept(nickname: String) {
                     xrcy_mydevice.refresh()
                }

            })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, then the list is reloaded whenever the activity is
        // reused with a new intent.
        setIntent(intent)
        xrcy_mydevice.refresh()
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        var bundle = Bundle()
        // position is offset by one for the list header, so the first device arrives as position 1
        // and reads lists[0]; keys missing from a row's map give null extras.
        bundle.putString("imei", lists[position - 1]["imei"])
        bundle.putString("cpuId", lists[position - 1]["cpuId"])
        bundle.putString("vin", lists[position - 1]["vin"])
        ActivityUtils.startActivity(activity, bundle, DeviceDetailActivity::class.java)
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        // Returning false leaves long presses unhandled.
        return false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_mydevice_back -> {
                finish()
            }
            R.id.tv_mydevice_add -> {
                ActivityUtils.startActivity(activity, ScanQRCodeActivity::class.java)
            }
        }
    }


    //获取设备列表
    fun getDeviceList(array: ArrayMap<String, Any>) {
        Api.getRequest(UrlHelper.DEVICE_GETDEVICELIST, array)
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    // Any other status leaves the list and empty-state views as they were.
                    if (apiResp.status == "SUCCEED") {
                        // Clearing before adding keeps rows from the previous fetch from being
                        // shown twice.
                        mydeviceAdapter?.clear()
                        xrcy_mydevice.refreshComplete()
                        lists = JsonUtils.getKeyMapsList(apiResp.data)
                        if (CollectionUtils.isEmpty(lists)) {
                            img_mydevice_undata.visibility = View.VISIBLE
                            tv_mydevice_undata.visibility = View.VISIBLE
                        } else {
                            img_mydevice_undata.visibility = View.GONE
                            tv_mydevice_undata.visibility = View.GONE

                            //尚未保存设备时，保存第一台设备的IMEI、车架号和CPU ID
                            if (Hawk.get<String>(PrefConstant.USER_IMEI, "").isNullOrBlank()) {
                                Hawk.put(PrefConstant.USER_IMEI, lists[0]["imei"])
                                Hawk.put<String>(PrefConstant.USER_VIN, lists[0]["vin"])
                                Hawk.put<String>(PrefConstant.CPU_ID, lists[0]["cpuId"])
                            }
                            mydeviceAdapter?.appendHasHead(lists)
                        }
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    // A failure only stops the refresh indicator; the rows already shown stay in
                    // place.
                    xrcy_mydevice.refreshComplete()
                }

            })
    }

    override fun onRefresh() {
        getDeviceList(arrayMap)
    }

    override fun onLoadMore() {
    }

}
