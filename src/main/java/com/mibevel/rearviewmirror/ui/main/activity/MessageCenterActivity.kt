/*
 * Shows a pull-to-refresh list of type "7" messages for the stored phone and IMEI, and opens
 * MessageDetailActivity for a tapped message. process() fills the shared request map, wires the
 * adapter and list, and starts a refresh, which onRefresh serves through getMessageList, replacing
 * both lists and the adapter rows. Tapping an unread row first sends a read-status update; on
 * success it marks the row read, posts a message-count event and opens the detail screen. Read
 * rows open the detail screen at once.
 */
package com.mibevel.rearviewmirror.ui.main.activity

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
import com.engine.sdk.utils.DialogUtils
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
import com.mibevel.rearviewmirror.ui.main.adapter.MessageCenterAdapter
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils
import kotlinx.android.synthetic.main.activity_message_center.*
import org.mym.plog.PLog

class MessageCenterActivity : BaseActivity(), View.OnClickListener,
    XRecyclerView.LoadingListener,
    MultiItemTypeAdapter.OnItemClickListener {

    /**
     * Replaced, not changed in place, on each successful load; onItemClick indexes into it, so it
     * must line up with the rows the adapter shows.
     */
    var lists: List<HashMap<String, String>> = ArrayList()
    private var messageCenterAdapter: MessageCenterAdapter? = null

    /**
     * Request parameters reused for every refresh; only the list request uses this field.
     */
    var arrayMap: ArrayMap<String, Any> = ArrayMap()

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_message_center
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)

        arrayMap["phone"] = Hawk.get<String>(PrefConstant.USER_PHONE)
        arrayMap["imei"] = Hawk.get<String>(PrefConstant.USER_IMEI)
        arrayMap["messageType"] = "7"

        img_message_center_back.setOnClickListener(this)

        messageCenterAdapter = MessageCenterAdapter(this, R.layout.item_message_center, lists)
        messageCenterAdapter!!.setOnItemClickListener(this)

        xrcy_message_center.layoutManager = LinearLayoutManager(activity)
        xrcy_message_center.setRefreshProgressStyle(22)
        xrcy_message_center.setLoadingMoreProgressStyle(22)
        xrcy_message_center.setArrowImageView(R.mipmap.icon_down_arrow)

        xrcy_message_center.adapter = messageCenterAdapter
        xrcy_message_center.setLoadingListener(this)
        // With load-more off, only full refreshes load data, which is why onLoadMore is empty.
        xrcy_message_center.setLoadingMoreEnabled(false)
        // Starts the first load; without it the list stays empty until the user pulls down.
        xrcy_message_center.refresh()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_message_center_back -> {
                finish()
            }
        }
    }

    /**
     * Runs the request off the main thread, delivers the result on it, and drops the subscription
     * at ON_DESTROY so the callbacks never touch views of a destroyed activity.
     */
    private fun getMessageList(array: ArrayMap<String, Any>) {
        Api.getRequest(UrlHelper.MESSAGE_GETMESSAGELIST, array)
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    if (apiResp.status == "SUCCEED") {
                        // Clears before appending so that repeated refreshes do not duplicate
                        // rows.
                        messageCenterAdapter?.clear()
                        xrcy_message_center.refreshComplete()
                        // Parses the response body into one string map per message, with keys such
                        // as id, isRead and messageContent.
                        lists = JsonUtils.getKeyMapsList(apiResp.data)

                        // The empty placeholder image and text are shown only when the parsed list
                        // is empty, and hidden again after a later load that has data.
                        if (CollectionUtils.isEmpty(lists)) {
                            img_message_center_undata.visibility = View.VISIBLE
                            tv_message_center_undata.visibility = View.VISIBLE
                        } else {
                            img_message_center_undata.visibility = View.GONE
                            tv_message_center_undata.visibility = View.GONE
                        }
                        messageCenterAdapter?.appendHasHead(lists as List<Any>)
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    // A failed load only stops the refresh spinner and keeps the rows already
                    // shown.
                    xrcy_message_center.refreshComplete()
                }
            })
    }

    override fun onRefresh() {
        getMessageList(arrayMap)
    }

    override fun onLoadMore() {

    }

    /**
     * position counts the list's header row, so a tap on the first message arrives as 1 and reads
     * lists[0]; every lookup here uses position - 1.
     */
    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        val bundle = Bundle()
        // An isRead value of "0" means the read status must be updated on the server before the
        // detail opens. Any other value opens the detail directly.
        if (lists[position - 1]["isRead"] == "0") {
            // A local map, so the list request parameters in the field stay unchanged.
            val arrayMap = ArrayMap<String, Any?>()
            arrayMap["phone"] = Hawk.get<String>(PrefConstant.USER_PHONE)
            arrayMap["messageId"] = lists[position - 1]["id"]
            arrayMap["isRead"] = "1"

            getupdateMessage(arrayMap, lists[position - 1]["messageContent"], position)
        } else {
            bundle.putString("messageContent", lists[position - 1]["messageContent"])
            ActivityUtils.startActivity(activity, bundle, MessageDetailActivity::class.java)
        }

    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return false
    }

    /**
     * The progress dialog is dismissed in both callbacks, so it cannot stay on screen after the
     * request ends.
     */
    private fun getupdateMessage(array: ArrayMap<String, Any?>, messageContent: String?, position: Int) {
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.MESSAGE_UPDATEMESSAGESTATUS, array)
            .compose(RxHelper.io2mainSingle())
            .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                    if (apiResp.status == "SUCCEED") {
                        val bundle = Bundle()
                        bundle.putString("messageContent", messageContent)
                        (messageCenterAdapter!!.datas[position - 1] as HashMap<String, String>)["isRead"] = "1"
                        // Tells subscribers to MODIFY_MESSAGECOUNT that one message has been read.
                        RxBus.post(RxBusConstant.MODIFY_MESSAGECOUNT, "MODIFY")
                        messageCenterAdapter!!.notifyItemRangeChanged(position, 1)
                        ActivityUtils.startActivity(
                            activity,
                            bundle,
                            MessageDetailActivity::class.java
                        )
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String>) {
                    DialogUtils.dismissProgressDialog()
                }
            })
    }
}
