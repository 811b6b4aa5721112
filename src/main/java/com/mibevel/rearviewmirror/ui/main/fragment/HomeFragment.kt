package com.mibevel.rearviewmirror.ui.main.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.car.cloud.CloudCallback
import com.car.cloud.CloudStorage
import com.car.cloud.Type
import com.car.cloud.WebSocketUtil
import com.car.control.browser.VideoActivity
import com.car.control.cloud.CarCloudService
import com.car.control.cloud.CarNotificationManager
import com.car.control.cloud.CloudConfig
import com.car.control.cloud.DeviceItem
import com.car.control.cloud.DeviceView
import com.car.control.dvr.RemoteCameraConnectManager
import com.engine.sdk.library.xrecyclerview.XRecyclerView
import com.engine.sdk.net.ApiResp
import com.engine.sdk.net.ApiSingleObserver
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.DialogUtils
import com.engine.sdk.utils.RxHelper
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.adapter.wrapper.MultiItemTypeAdapter
import com.engine.sdk.utils.fastjson.JsonResultHelper
import com.engine.sdk.utils.fastjson.JsonResultUtils
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseFragment
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.net.Api
import com.mibevel.rearviewmirror.net.UrlHelper
import com.mibevel.rearviewmirror.ui.camerapreview.activity.CameraPreviewActivity
import com.mibevel.rearviewmirror.ui.camerapreview.event.MessageEvent
import com.mibevel.rearviewmirror.ui.collisionwarn.activity.CollisionwarnActivity
import com.mibevel.rearviewmirror.ui.main.activity.CridetApplyWebviewActivity
import com.mibevel.rearviewmirror.ui.main.activity.InsuranceActivity
import com.mibevel.rearviewmirror.ui.main.activity.LoginActivity
import com.mibevel.rearviewmirror.ui.main.activity.MessageCenterActivity
import com.mibevel.rearviewmirror.ui.main.activity.ScanQRCodeActivity
import com.mibevel.rearviewmirror.ui.main.activity.ScenesOrderActivity
import com.mibevel.rearviewmirror.ui.main.adapter.HomeAdapter
import com.mibevel.rearviewmirror.ui.main.adapter.HomeHeadAdapter
import com.mibevel.rearviewmirror.ui.main.bean.HomeBean
import com.mibevel.rearviewmirror.ui.map.activity.BookingNavigationActivity
import com.mibevel.rearviewmirror.ui.map.activity.DrivingReportActivity
import com.mibevel.rearviewmirror.ui.map.activity.TravelTrackActivity
import com.mibevel.rearviewmirror.ui.map.activity.WXPickUpActivity
import com.mibevel.rearviewmirror.ui.phonefiles.activity.PhoneFileActivity
import com.mibevel.rearviewmirror.utils.StatusBarUtils
import com.mibevel.rearviewmirror.utils.TextviewHelper
import com.orhanobut.hawk.Hawk
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_home.*

import org.json.JSONObject
import org.mym.plog.PLog

class HomeFragment : BaseFragment(), MultiItemTypeAdapter.OnItemClickListener, View.OnClickListener, XRecyclerView.LoadingListener {

    private val TAG = "Car_HomeFragment"

    private var mSharedPreferences: SharedPreferences? = null
    private var mSharedPreferencesEditor: SharedPreferences.Editor? = null


    var arrayMap = ArrayMap<String, Any>()
    var tv_home_tip: TextView? = null
    var tv_home_adddevice: TextView? = null
    var img_home_name: ImageView? = null
    var tv_home_name: TextView? = null
    var tv_home_status: TextView? = null
    private var mDeviceView: DeviceView? = null


    private var homeAdapter: HomeAdapter? = null
    private var homeHeadAdapter: HomeHeadAdapter? = null
    var rcyHomeHead: RecyclerView? = null
    private val mDeviceItemList = ArrayList<DeviceItem>()

    fun updateDeviceTitle(devicestatus: Map<String, Int>) {


        Log.i(TAG, "device==" + devicestatus.keys)
        CloudConfig.getCloudStorage()
        val onlineDevice = devicestatus[Hawk.get(PrefConstant.CPU_ID)]
        PLog.e("device" + devicestatus[Hawk.get(PrefConstant.CPU_ID)])

        if (onlineDevice == 0) {
            tv_home_status!!.text = "离线"
            tv_home_status!!.setTextColor(Color.parseColor("#80000000"))
            TextviewHelper.setTextViewDrawableLeft(tv_home_status, R.drawable.shape_circle_10dpcacaca)

        } else if (onlineDevice == 1) {
            tv_home_status!!.text = "在线"
            tv_home_status!!.setTextColor(Color.parseColor("#4ea779"))
            TextviewHelper.setTextViewDrawableLeft(tv_home_status, R.drawable.shape_circle_10dp4ea779)
        } else if (onlineDevice == 2) {
            // 处于休眠态
            tv_home_status!!.text = "休眠"
            tv_home_status!!.setTextColor(Color.parseColor("#80000000"))
            TextviewHelper.setTextViewDrawableLeft(tv_home_status, R.drawable.shape_circle_10dpcacaca)
        }


    }

    override fun loadContentLayout(): Int {
        return R.layout.fragment_home
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtils.setStatusBarColor(activity, R.color.color_cea85e)
        img_home_message.setOnClickListener(this)
        img_home_scan.setOnClickListener(this)


        val layout_home_head = layoutInflater.inflate(R.layout.layout_home_head, null) as ConstraintLayout
        layout_home_head.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        PLog.e(layout_home_head.toString())
        layout_home_head.findViewById<TextView>(R.id.tv_home_adddevice).setOnClickListener(this)
        arrayMap["phone"] = Hawk.get(PrefConstant.USER_PHONE)
        arrayMap["imei"] = Hawk.get(PrefConstant.USER_IMEI)
        arrayMap["messageType"] = "7"
        arrayMap["isRead"] = "0"

        rcyHomeHead = layout_home_head.findViewById<RecyclerView>(R.id.xrcy_home_head)
        tv_home_tip = layout_home_head.findViewById<TextView>(R.id.tv_home_tip)
        tv_home_adddevice = layout_home_head.findViewById<TextView>(R.id.tv_home_adddevice)
        img_home_name = layout_home_head.findViewById<ImageView>(R.id.img_home_name)
        tv_home_name = layout_home_head.findViewById<TextView>(R.id.tv_home_name)
        tv_home_status = layout_home_head.findViewById<TextView>(R.id.tv_home_status)

        xrcy_home.setHasFixedSize(true)
        homeAdapter = HomeAdapter(baseActivity, R.layout.item_main_home, ArrayList<Any>())
        homeAdapter!!.setOnItemClickListener(this)
        xrcy_home.layoutManager = LinearLayoutManager(activity)
        xrcy_home.setRefreshProgressStyle(22);//设置下拉刷新样式
        xrcy_home.setLoadingMoreProgressStyle(22);//设置底部刷新样式
        xrcy_home.setArrowImageView(R.mipmap.icon_down_arrow);
        xrcy_home.addHeaderView(layout_home_head)
        xrcy_home.adapter = homeAdapter
        xrcy_home.setLoadingListener(this)
        xrcy_home.setLoadingMoreEnabled(false)
        xrcy_home.refresh()

        initObserve()
        initRefreshHead()
        initHeadData()
        isAddDevice()

        CarNotificationManager.instance().registEvent(mNotificationEvents);
        mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(context)
        mSharedPreferencesEditor = if (mSharedPreferences != null) mSharedPreferences!!.edit() else null
        EventBus.getDefault().register(this)


    }



    private fun initDeviceInfo() {
        mDeviceView = activity?.findViewById<View>(R.id.bond_device) as DeviceView
        val cs = CloudConfig.getCloudStorage()
        if (cs != null) {
            val deviceList = cs.deviceList
            mDeviceItemList.clear()
            val sp = PreferenceManager.getDefaultSharedPreferences(activity)
            for (di in deviceList) {
                val item = DeviceItem(null, di.serial)
                val otherName = sp.getString(di.serial, "")
                if (otherName != "") {
                    item.name = otherName
                }
                item.online = di.online
                mDeviceItemList.add(item)
            }
            if (mDeviceView != null) {
                mDeviceView!!.setDeviceItemList(mDeviceItemList)
            }
        }
    }


    fun getUserDetail() {
        val map = ArrayMap<String, Any?>()
        var thirdAccountId = Hawk.get(PrefConstant.THIRD_ACCOUNTID, "") as String
        if (thirdAccountId.isNullOrBlank()) {
            map["phone"] = Hawk.get(PrefConstant.USER_PHONE)
        } else {
            map["thirdAccountId"] = Hawk.get(PrefConstant.THIRD_ACCOUNTID)

        }

        Api.getRequest(UrlHelper.PC_GETUSERINFO, map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String?>) {
                    if (apiResp.status == "SUCCEED") {
                        val jsonResultHelper: JsonResultHelper = JsonResultHelper(apiResp.data)
                        Hawk.put(PrefConstant.USER_HEAD_URL, jsonResultHelper.getContentByKey("pictureUrl"))

                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String?>) {

                }
            })


    }

    override fun onResume() {

        super.onResume()

        intiwebsocket()
        if (!TextUtils.isEmpty(Hawk.get(PrefConstant.CPU_ID))) {
            val cs: CloudStorage? = CloudConfig.getCloudStorage()
            var serial = Hawk.get<Any>(PrefConstant.CPU_ID) as String
            if (cs != null) {
                val bondList: ArrayList<Type.DeviceInfo?> = cs.getDeviceList()
                if (bondList.size > 0) {
                    for (di in bondList) {
                        if (di!!.serial.equals(serial)) {
                            cs.saveDefaultDevice(di)
                            break
                        }
                    }
                } else {
                    val di = Type.DeviceInfo()
                    di.serial = serial
                    di.online = 1
                    cs.saveDefaultDevice(di)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun isAddDevice() {
        val imei: String? = Hawk.get(PrefConstant.USER_IMEI)
        if (imei == null || imei.length == 0) {
            requireView().findViewById<ImageView>(R.id.img_home_message).visibility = View.GONE
            tv_home_adddevice!!.visibility = View.VISIBLE
            tv_home_tip!!.visibility = View.VISIBLE
            img_home_name!!.visibility = View.INVISIBLE
            tv_home_name!!.visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.img_home_message).visibility = View.VISIBLE
            tv_home_adddevice!!.visibility = View.INVISIBLE
            tv_home_tip!!.visibility = View.INVISIBLE
            img_home_name!!.visibility = View.VISIBLE
            tv_home_name!!.visibility = View.VISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    fun onMessageEvent(event: MessageEvent) {
        Log.i(TAG, "onMessageEvent  message is = ${event.message}")
        if ("devicestatus" == event.message) {
            val devices = event.devices
            updateDeviceTitle(devices)
        }else if ("DuplicatedLogin" == event.message) {
            var map = ArrayMap<String, Any?>()
            map["phone"] = Hawk.get<String>(PrefConstant.USER_PHONE)
            getOutlogin(map)
        }
    }

    fun getOutlogin(array: ArrayMap<String, Any?>) {
        PLog.e(JSON.toJSONString(array))
        DialogUtils.showProgressDialog(activity)
        Api.getRequest(UrlHelper.SETTING_LOGINOUT, array).compose(RxHelper.io2mainSingle()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String?>) {
                    DialogUtils.dismissProgressDialog()
                    if (apiResp.status == "SUCCEED") {
                        ToastUtils.show("退出成功")
                        Hawk.delete(PrefConstant.IS_LOGIN)
                        Hawk.delete(PrefConstant.THIRD_ACCOUNTID)
                        Hawk.delete(PrefConstant.SAVE_PICKUP_TRACKID)
                        val cs = CloudConfig.getCloudStorage()
                        if (cs != null) {
                            cs.saveKeyValue("login_nickname", "")
                            cs.saveKeyValue("login_headimgurl", "")
                        }
                        CloudConfig.curUser().reset()
                        if (activity != null) {
                            activity!!.finish()
                        }
                        RxBus.post(RxBusConstant.LOGOUT, "true")
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String?>) {
                    DialogUtils.dismissProgressDialog()
                }
            })
    }



    private fun intiwebsocket() {
        val intent = Intent(activity, CarCloudService::class.java)
        activity?.startService(intent)

    }

    fun showDiscontect() {
        ToastUtils.show("设备断开连接")
    }

    fun showContectting() {
        ToastUtils.show("设备正在连接...")
    }

    fun refresh() {
        ToastUtils.show("重新刷新")
    }

    fun showContect() {
        val serial = RemoteCameraConnectManager.getCurrentServerInfo().serialNo
        val cs = CloudConfig.getCloudStorage()
        if (cs != null) {
            val list = cs.deviceList
            for (di in list) {
                if (di!!.serial == serial) {
                    return
                }
            }
            val bindDialog = AlertDialog.Builder(context)
                .setTitle(R.string.bindrequest)
                .setPositiveButton(R.string.ok) { dialog: DialogInterface?, which: Int ->
                    Toast.makeText(
                        context,
                        if (context != null) context!!.getString(R.string.setting_bond_device_request) else null,
                        Toast.LENGTH_SHORT
                    ).show()
                    WebSocketUtil.getInstance().requestBond(serial, "", object : WebSocketUtil.ReplyHandler() {
                        override fun cloudReply(progress: Int, jso: JSONObject?, binary: ByteArray) {
                            if (progress == 100) {
                                var ret: Int? = null
                                if (jso != null) {
                                    ret = jso.optInt("ret", -1)
                                }
                                if (jso != null && ret != null && ret == WebSocketUtil.ERR_OK) {
                                    Toast.makeText(
                                        context,
                                        if (context != null) context!!.getString(R.string.setting_bond_device_sended) else null,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else if (ret != null && ret == WebSocketUtil.ERR_PEER_NOT_EXIST) {
                                    Toast.makeText(
                                        context,
                                        if (context != null) context!!.getString(R.string.setting_bond_device_nodevice) else null,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else if (ret != null && ret == WebSocketUtil.ERR_OFFLINE) {
                                    val builder = AlertDialog.Builder(context)
                                    builder.setTitle(R.string.device_offline_title)
                                    builder.setMessage(R.string.device_offline)
                                    builder.setPositiveButton(R.string.ok, null)
                                    builder.create().show()
                                } else if (ret != null && ret == -1) {
                                    Toast.makeText(
                                        context,
                                        if (context != null) context!!.getString(R.string.setting_bond_device_neterror) else null,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else if (ret != null && ret == WebSocketUtil.ERR_PEER_DUPLICATE) {
                                    Toast.makeText(
                                        context,
                                        if (context != null) context!!.getString(R.string.already_bond) else null,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    Toast.makeText(
                                        context,
                                        (if (context != null) context!!.getString(R.string.setting_bond_device_errcode) else null) + ret,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    })
                }
                .setNegativeButton(R.string.cancel, null).create()
            bindDialog.show()
        }
    }

    private fun updateHeadDatawithRedpoint() {
        val list: ArrayList<HomeBean> = ArrayList<HomeBean>()
        var homebean = HomeBean()
        homebean.name = "一键接人"
        homebean.show_redpoint = false
        homebean.icon = R.mipmap.icon_home_wxpick_up

        var homebean1 = HomeBean()
        homebean1.name = "行程轨迹"
        homebean1.show_redpoint = false
        homebean1.icon = R.mipmap.icon_home_driving_track

        var homebean2= HomeBean()
        homebean2.name = "预约导航"
        homebean2.show_redpoint = false
        homebean2.icon = R.mipmap.icon_home_booking_navigation

        var homebean3 = HomeBean()
        homebean3.name = "驾驶报告"
        homebean3.show_redpoint = false
        homebean3.icon = R.mipmap.icon_home_driving_report
        var homebean4 = HomeBean()
        homebean4.name = "实时监控"
        homebean4.show_redpoint = false
        homebean4.icon = R.mipmap.icon_home_realtime_monitoring

        var homebean5 = HomeBean()
        homebean5.name = "视频回看"
        homebean5.show_redpoint = false
        homebean5.icon = R.mipmap.icon_home_video_lookback

        var homebean6 = HomeBean()
        homebean6.name = "碰撞报警"
        homebean6.show_redpoint = true
        homebean6.icon = R.mipmap.icon_home_collision_alarm

        var homebean7 = HomeBean()
        homebean7.name = "行车相册"
        homebean7.show_redpoint = false
        homebean7.icon = R.mipmap.icon_home_driving_album

        list.add(homebean)
        list.add(homebean1)
        list.add(homebean2)
        list.add(homebean3)
        list.add(homebean4)
        list.add(homebean5)
        list.add(homebean6)
        list.add(homebean7)
        homeHeadAdapter?.clear()
        homeHeadAdapter?.setList(list)
        homeHeadAdapter?.notifyDataSetChanged()
    }
    private fun updateHeadDatanoRedpoint() {
        val list: ArrayList<HomeBean> = ArrayList<HomeBean>()
        var homebean = HomeBean()
        homebean.name = "一键接人"
        homebean.show_redpoint = false
        homebean.icon = R.mipmap.icon_home_wxpick_up

        var homebean1 = HomeBean()
        homebean1.name = "行程轨迹"
        homebean1.show_redpoint = false
        homebean1.icon = R.mipmap.icon_home_driving_track

        var homebean2= HomeBean()
        homebean2.name = "预约导航"
        homebean2.show_redpoint = false
        homebean2.icon = R.mipmap.icon_home_booking_navigation

        var homebean3 = HomeBean()
        homebean3.name = "驾驶报告"
        homebean3.show_redpoint = false
        homebean3.icon = R.mipmap.icon_home_driving_report
        var homebean4 = HomeBean()
        homebean4.name = "实时监控"
        homebean4.show_redpoint = false
        homebean4.icon = R.mipmap.icon_home_realtime_monitoring

        var homebean5 = HomeBean()
        homebean5.name = "视频回看"
        homebean5.show_redpoint = false
        homebean5.icon = R.mipmap.icon_home_video_lookback

        var homebean6 = HomeBean()
        homebean6.name = "碰撞报警"
        homebean6.show_redpoint = false
        homebean6.icon = R.mipmap.icon_home_collision_alarm

        var homebean7 = HomeBean()
        homebean7.name = "行车相册"
        homebean7.show_redpoint = false
        homebean7.icon = R.mipmap.icon_home_driving_album

        list.add(homebean)
        list.add(homebean1)
        list.add(homebean2)
        list.add(homebean3)
        list.add(homebean4)
        list.add(homebean5)
        list.add(homebean6)
        list.add(homebean7)
        homeHeadAdapter?.clear()
        homeHeadAdapter?.setList(list)
        homeHeadAdapter?.notifyDataSetChanged()
    }

    private fun initHeadData() {
        rcyHomeHead!!.setHasFixedSize(true)
        val list: ArrayList<HomeBean> = ArrayList()
        var homebean = HomeBean()
        homebean.name = "一键接人"
        homebean.show_redpoint = false
        homebean.icon = R.mipmap.icon_home_wxpick_up

        var homebean1 = HomeBean()
        homebean1.name = "行程轨迹"
        homebean1.show_redpoint = false
        homebean1.icon = R.mipmap.icon_home_driving_track

        var homebean2= HomeBean()
        homebean2.name = "预约导航"
        homebean2.show_redpoint = false
        homebean2.icon = R.mipmap.icon_home_booking_navigation

        var homebean3 = HomeBean()
        homebean3.name = "驾驶报告"
        homebean3.show_redpoint = false
        homebean3.icon = R.mipmap.icon_home_driving_report
        var homebean4 = HomeBean()
        homebean4.name = "实时监控"
        homebean4.show_redpoint = false
        homebean4.icon = R.mipmap.icon_home_realtime_monitoring

        var homebean5 = HomeBean()
        homebean5.name = "视频回看"
        homebean5.show_redpoint = false
        homebean5.icon = R.mipmap.icon_home_video_lookback

        var homebean6 = HomeBean()
        homebean6.name = "碰撞报警"
        homebean6.show_redpoint = false
        homebean6.icon = R.mipmap.icon_home_collision_alarm

        var homebean7 = HomeBean()
        homebean7.name = "行车相册"
        homebean7.show_redpoint = false
        homebean7.icon = R.mipmap.icon_home_driving_album

        list.add(homebean)
        list.add(homebean1)
        list.add(homebean2)
        list.add(homebean3)
        list.add(homebean4)
        list.add(homebean5)
        list.add(homebean6)
        list.add(homebean7)
        homeHeadAdapter = HomeHeadAdapter(baseActivity, R.layout.item_home_head, list);

        homeHeadAdapter!!.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder, position: Int) {
                val imei: String? = Hawk.get(PrefConstant.USER_IMEI)

                when (position) {
                    0 -> {
                        if (imei == null || imei.length == 0) {
                            ToastUtils.show("请先绑定设备")
                            return
                        }
                        ActivityUtils.startActivity(activity, WXPickUpActivity::class.java)
                    }
                    1 -> {
                        if (imei == null || imei.length == 0) {
                            ToastUtils.show("请先绑定设备")
                            return
                        }
                        ActivityUtils.startActivity(activity, TravelTrackActivity::class.java)
                    }
                    2 -> {
                        if (imei == null || imei.length == 0) {
                            ToastUtils.show("请先绑定设备")
                            return
                        }
                        ActivityUtils.startActivity(activity, BookingNavigationActivity::class.java)
                    }
                    3 -> {
                        if (imei == null || imei.length == 0) {
                            ToastUtils.show("请先绑定设备")
                            return
                        }
                        ActivityUtils.startActivity(activity, DrivingReportActivity::class.java)
                    }
                    4 -> {
                        if (imei == null || imei.length == 0) {
                            ToastUtils.show("请先绑定设备")
                            return
                        }
                        gotoMonitor()
                    }
                    5 -> {
                        if (imei == null || imei.length == 0) {
                            ToastUtils.show("请先绑定设备")
                            return
                        }
                        ActivityUtils.startActivity(activity, CameraPreviewActivity::class.java)
                    }
                    6 -> {
                        if (imei == null || imei.length == 0) {
                            ToastUtils.show("请先绑定设备")
                            return
                        }
                        val now = System.currentTimeMillis()
                        if (mSharedPreferencesEditor != null) {
                            mSharedPreferencesEditor!!.putLong("maintarbar_last_clicked_time_"+position, now)
                        }
                        if (mSharedPreferencesEditor != null) {
                            mSharedPreferencesEditor!!.commit()
                        }
                        updateHeadDatanoRedpoint()
                        ActivityUtils.startActivity(activity, CollisionwarnActivity::class.java)

                    }
                    7 -> {
                        if (imei == null || imei.length == 0) {
                            ToastUtils.show("请先绑定设备")
                            return
                        }
                        ActivityUtils.startActivity(activity, PhoneFileActivity::class.java)

                    }
                }
            }

            override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
                return false
            }

        })

        rcyHomeHead!!.layoutManager = GridLayoutManager(activity, 4)
        rcyHomeHead!!.adapter = homeHeadAdapter
    }


    fun gotoMonitor() {
        val state = WebSocketUtil.getStatus()
        if (state == 0) {
            ToastUtils.show("当前未连接到服务器！")
            return
        } else if (state == 1) {
            ToastUtils.show("当前用户未登录!")
            return
        }

        val snNum = allowMonitorAction(null, null)
        if (snNum == "") {
            return
        }

        val intent = Intent(context, VideoActivity::class.java)
        try {
            val path = "p2p://living"
            intent.setDataAndType(Uri.parse(path), "video/*")
            intent.putExtra("key_living", true)
            intent.putExtra("key_living_sn", snNum)
            if (context != null) {
                context!!.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun allowMonitorAction(unused: View.OnClickListener?, unused2: View?): String {
        // 判断车辆是否存在? 在线?
        val defInfo = CloudConfig.getDefaultDevice()
        if (defInfo == null) {
            ToastUtils.show(R.string.tip_pickup_nodevice_found)
            return ""
        } else if (defInfo.online == 0) {
            mHandler.post(Runnable {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.device_offline_title)
                builder.setMessage(R.string.device_offline)
                builder.setPositiveButton(R.string.ok, null)
                builder.create().show()
            })
            return ""
        }
        return defInfo.serial
    }


    private fun getAppInfo() {
        val map = ArrayMap<String, Any?>()
        map["type"] = "Android"
        map["versionNum"] = "1.4.0"
        map["source"] = "SRM"
        map["market"] = "应用宝"
        Api.getRequest(UrlHelper.APP_VERSIONMANAGE, map).compose(RxHelper.io2mainSingle()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String?>) {
                    view?.findViewById<XRecyclerView>(R.id.xrcy_home)?.refreshComplete()
                    if (apiResp.status == "SUCCEED") {
                        if (apiResp.data == null || apiResp.data!!.isEmpty()) {
                            return
                        }
                        homeAdapter!!.clear()
                        homeAdapter!!.appendHasHead(JsonUtils.getKeyMapsList(apiResp.data) as List<HashMap<String, String>>)
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String?>) {
                    view?.findViewById<XRecyclerView>(R.id.xrcy_home)?.refreshComplete()
                }
            })
    }

    private fun isHasBinddevice() {
        val map = ArrayMap<String, Any?>()
        map["vehicleOwnerId"] = Hawk.get(PrefConstant.OWNER_ID)
        Api.getRequest(UrlHelper.CHECKHASDEVICE, map).compose(RxHelper.io2mainSingle()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String?>) {
                    requireView().findViewById<XRecyclerView>(R.id.xrcy_home).refreshComplete()

                    if (apiResp.status == "SUCCEED") {
                        if (!apiResp.data.equals("true")) {
                            Hawk.delete(PrefConstant.USER_VIN)
                            Hawk.delete(PrefConstant.USER_IMEI)
                        }
                        isAddDevice()
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String?>) {
                    requireView().findViewById<XRecyclerView>(R.id.xrcy_home).refreshComplete()
                }
            })
    }


    private fun initObserve() {
        RxBus.observe(RxBusConstant.MODIFY_MESSAGECOUNT, String::class.java).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(
                { nickname ->
                    run {
                        requireView().findViewById<XRecyclerView>(R.id.xrcy_home).refresh()
                    }
                }
            )
    }

    private fun initRefreshHead() {
        RxBus.observe(RxBusConstant.REFRESH_DEVICES, String::class.java).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(
                { nickname ->
                    run {
                        isAddDevice()
                    }
                }
            )
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return false
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {

        val imei: String? = Hawk.get(PrefConstant.USER_IMEI)
        if (imei == null || imei.length == 0) {
            ToastUtils.show("请先绑定设备")
            return
        }
        // the list has the refresh header and the head layout before its items
        val map = homeAdapter!!.datas[position - 2] as HashMap<String, String>
        if (map["name"].equals("信用卡申请")) {
            ActivityUtils.startActivity(activity, CridetApplyWebviewActivity::class.java)
        } else if (map["name"].equals("盗抢保障服务销售")) {
            ActivityUtils.startActivity(activity, InsuranceActivity::class.java)
        } else if (map["name"].equals("场景险")) {
            ActivityUtils.startActivity(activity, ScenesOrderActivity::class.java)
        }
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_home_message -> {
                ActivityUtils.startActivity(activity, MessageCenterActivity::class.java)
            }
            R.id.img_home_scan, R.id.tv_home_adddevice -> {
                ActivityUtils.startActivity(activity, ScanQRCodeActivity::class.java)

            }
        }
    }

    private fun getUnreadMessage(map: ArrayMap<String, Any>) {
        Api.getRequest(UrlHelper.MESSAGE_GETUNREADNUM, map).compose(RxHelper.io2mainSingle()).`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiSingleObserver<String>() {
                override fun onApiSuccess(apiResp: ApiResp<String?>) {
                    if (apiResp.status == "SUCCEED") {
                        val jsonResultHelper: JsonResultHelper = JsonResultUtils.helper(apiResp.data)
                        val numStr = jsonResultHelper.getContentByKey("num")
                        PLog.e(numStr + "")
                        if (Integer.parseInt(numStr) != 0) {
                            PLog.e(numStr + "")
                            requireView().findViewById<View>(R.id.tv_home_messagecount).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_home_messagecount).text =
                                jsonResultHelper.getContentByKey("num")
                        } else {
                            PLog.e(numStr + "")
                            requireView().findViewById<View>(R.id.tv_home_messagecount).visibility = View.GONE
                        }
                    }
                }

                override fun onApiFailure(apiResp: ApiResp<String?>) {
                    requireView().findViewById<XRecyclerView>(R.id.xrcy_home).refreshComplete()
                }
            })
    }

    override fun onRefresh() {
        val imei: String? = Hawk.get(PrefConstant.USER_IMEI)
        if (imei != null && imei.length != 0) {
            arrayMap["imei"] = imei
            getUnreadMessage(arrayMap)

        }
        getAppInfo()
        isHasBinddevice()
        getUserDetail()

    }

    override fun onLoadMore() {
    }

    private val mCloudCallback: CloudCallback = object : CloudCallback() {
        override fun onDeviceBondlist(deviceList: ArrayList<Type.DeviceInfo>) {
            Log.i("HomeFragment", "onDeviceBondlist,list = $deviceList")
            mDeviceItemList.clear()
            val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            for (di in deviceList) {
                val item = DeviceItem(null, di.serial)
                val otherName = sp.getString(di.serial, "")
                if (otherName != "") {
                    item.name = otherName
                }
                item.online = di.online
                mDeviceItemList.add(item)
            }
            if (mDeviceView != null) {
                mDeviceView!!.refreshItemList()
            }
        }

        override fun onDeviceStatus(serialNum: String, onLine: Int) {
            Log.i("HomeFragment", "serialNum = $serialNum, onLine = $onLine")
            for (item in mDeviceItemList) {
                if (item.serial == serialNum) {
                    item.online = onLine
                }
            }
            if (mDeviceView != null) {
                mDeviceView!!.notifyDataSetChanged()
            }
        }

        override fun onLogout() {}
    }

    protected val MSG_RESET_COUNT = 1 // 重置点击数的消息
    protected var mCountClick = 5 // 剩余点击数
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_RESET_COUNT) {
                mCountClick = 5
            }
        }
    }
    private val mNotificationEvents: CarNotificationManager.NotificationEvents = object : CarNotificationManager.NotificationEvents() {
        override fun onAlartNotificationChange() {
            super.onAlartNotificationChange()
            mHandler.post{
                refreshRedPoint()
            }
        }

        override fun onChatNotificationChange() {
            super.onChatNotificationChange()
            mHandler.post{
                refreshRedPoint()
            }
        }

        override fun onForumNotificationChange() {
            super.onChatNotificationChange()
            mHandler.post{
                refreshRedPoint()
            }
        }

        override fun onSystemNotificationChange() {
            super.onSystemNotificationChange()
            mHandler.post{
                refreshRedPoint()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        CarNotificationManager.instance().unregistEvent(mNotificationEvents);
    }
    fun refreshRedPoint(){
        val manager: CarNotificationManager = CarNotificationManager.instance()
        var unreadArrayList: Map<Int, List<Type.NotificationInfo>> = manager.getAllNotifications()
        val unreadList = unreadArrayList[2]
        val alertNoticeList = unreadArrayList[1]
        val unreadSystemList = unreadArrayList[3]
        val unreadForumList = unreadArrayList[4]
        var lastAlartNoticeTime = 0L
        if (alertNoticeList!=null && alertNoticeList.size>0){
            var notification = alertNoticeList[alertNoticeList.size - 1]
            lastAlartNoticeTime = notification.time*1000.toLong()
        }
        val lastclieckTime: Long = mSharedPreferences!!.getLong("maintarbar_last_clicked_time_" + 6 , 0)
        if (alertNoticeList!=null && alertNoticeList.size>0 && (lastAlartNoticeTime > lastclieckTime)) {
            updateHeadDatawithRedpoint()
        } else {
            updateHeadDatanoRedpoint()
        }

    }

}
