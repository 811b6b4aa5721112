/*
 * A bottom-anchored dialog with two wheel pickers, one for provinces and one for the cities of the
 * chosen province. In onCreate, setAdapter loads the province list, fills the first wheel, then
 * looks up the current province by its shown name and loads its cities into the second wheel. Each
 * change on the province wheel calls updateCity, which reloads the city wheel and drops replies
 * that arrive out of date. Submit reads the current text of both wheels and posts a CityBean on
 * RxBus under CITY_SELECT. Every query is bound to the ON_DESTROY event of the host activity.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.engine.sdk.library.wheelview.OnWheelScrollListener
import com.engine.sdk.library.wheelview.WheelView
import com.engine.sdk.utils.ViewUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.db.entity.CityModel
import com.mibevel.rearviewmirror.db.manager.CityModeManager
import com.mibevel.rearviewmirror.ui.main.bean.CityBean
import com.mibevel.rearviewmirror.ui.main.widget.dialog.internal.CityWheelAdapter
import com.mibevel.rearviewmirror.utils.RxHelper
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.dialog_select_city.*
import org.mym.plog.PLog

class SelectCityDialog : Dialog, View.OnClickListener {

    private lateinit var mContext: BaseActivity

    private var proviceArrayWheelAdapter: CityWheelAdapter? = null
    private var proviceModels: List<CityModel>? = null
    private var cityModels: List<CityModel>? = null
    private var cityArrayWheelAdapter: CityWheelAdapter? = null
    /**
     * Counts updateCity calls. A reply is applied only if the id it captured still equals this
     * value. If queries 1 and 2 are in flight and query 1 finishes last, query 1 is dropped.
     */
    private var cityQueryId = 0

    constructor(context: BaseActivity, theme: Int) : super(context, theme) {
        mContext = context
    }

    constructor(context: BaseActivity) : super(context) {

        mContext = context
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_select_city_cancel -> this.dismiss()
            // Both adapters must already be set by the async load in setAdapter, since they are
            // read with !!.
            R.id.tv_select_city_submit -> {
                val select_city_bean = CityBean()
                val select_provice_name = proviceArrayWheelAdapter!!.getItemText(
                    wv_select_city_provice!!.currentItem
                )!!.toString()
                val select_city_name = cityArrayWheelAdapter!!.getItemText(
                    wv_select_city_city!!.currentItem
                )!!.toString()
                select_city_bean.province = select_provice_name
                select_city_bean.city = select_city_name
                // The bean is posted before dismiss, so subscribers get it while the dialog is
                // still showing.
                RxBus.post(RxBusConstant.CITY_SELECT, select_city_bean)
                this.dismiss()
            }
            else -> {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = mContext.layoutInflater
        val layout = inflater.inflate(R.layout.dialog_select_city, null)
        setContentView(layout)
        // Only starts the async load; the wheels are filled later, when the queries return.
        setAdapter()
        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        //设置窗口出现和消失的动画
        window.setWindowAnimations(R.style.dialogstyle)
        tv_select_city_cancel.setOnClickListener(this)
        tv_select_city_submit.setOnClickListener(this)
        val lp = window.attributes
        lp.x = 0
        // With BOTTOM gravity, y is the offset from the bottom edge.
        lp.y = -20
        lp.width = mContext.resources.displayMetrics.widthPixels
        // measure(0, 0) passes UNSPECIFIED specs, so measuredHeight is the layout's natural
        // height. The window takes that height and the full screen width.
        layout.measure(0, 0)
        lp.height = layout.measuredHeight
        lp.alpha = 9f
        window.attributes = lp
    }

    private fun setAdapter() {
        PLog.empty()
        val ac = ViewUtils.findActivity(mContext) as LifecycleOwner
        // Called with "0" for the province list here, and with a province's id for its cities
        // further down.
        CityModeManager.queryCityList("0")
            .compose(RxHelper.io2mainSingle())
            .doOnSuccess {
                proviceModels = it
                PLog.e("proviceModels", it[0].areaName)
                // The adapter is built in doOnSuccess so that the flatMap below can read the
                // wheel's current item through it.
                proviceArrayWheelAdapter = CityWheelAdapter(mContext, it)
                proviceArrayWheelAdapter!!.setItemResource(R.layout.item_city)
                proviceArrayWheelAdapter!!.setItemTextResource(R.id.item_city)
                proviceArrayWheelAdapter!!.setCurrentIndex(0)
                wv_select_city_provice!!.setViewAdapter(proviceArrayWheelAdapter)
                // Any index change on the province wheel, not only the end of a scroll, triggers a
                // city reload.
                wv_select_city_provice!!.addChangingListener { wheel, oldValue, newValue -> updateCity() }
                wv_select_city_provice!!.addScrollingListener(object : OnWheelScrollListener {
                    override fun onScrollingStarted(wheel: WheelView) {}
                    override fun onScrollingFinished(wheel: WheelView) {
                        // At the end of a scroll, stores the index and recolors the item views so
                        // the centered one stands out.
                        proviceArrayWheelAdapter!!.setCurrentIndex(wheel.currentItem)
                        val currentText = proviceArrayWheelAdapter!!.getItemText(wheel.currentItem) as String
                        setTextviewSize(currentText, proviceArrayWheelAdapter!!)
                    }
                })
            }
            .flatMap {
                // Finds the province record by its display name. Its id then keys the city query
                // in the next flatMap.
                CityModeManager.querySingeCityList(
                    proviceArrayWheelAdapter!!.getItemText(wv_select_city_provice!!.currentItem)!!.toString()
                ).subscribeOn(Schedulers.io())

            }.flatMap {
                CityModeManager.queryCityList(it.id!!).subscribeOn(Schedulers.io())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxUtils.bindLifecycle(ac, Lifecycle.Event.ON_DESTROY))
            .subscribe({
                cityModels = it
                PLog.e("proviceModels", it[0].areaName)
                cityArrayWheelAdapter = CityWheelAdapter(mContext, it)
                cityArrayWheelAdapter!!.setItemResource(R.layout.item_city)
                cityArrayWheelAdapter!!.setItemTextResource(R.id.item_city)
                cityArrayWheelAdapter!!.setCurrentIndex(0)
                wv_select_city_city!!.setViewAdapter(cityArrayWheelAdapter)
                // City index changes need no action; only the end of a scroll recolors items.
                wv_select_city_city!!.addChangingListener { wheel, oldValue, newValue -> }
                wv_select_city_city!!.addScrollingListener(object : OnWheelScrollListener {
                    override fun onScrollingStarted(wheel: WheelView) {}
                    override fun onScrollingFinished(wheel: WheelView) {
                        cityArrayWheelAdapter!!.setCurrentIndex(wheel.currentItem)
                        val currentText = cityArrayWheelAdapter!!.getItemText(wheel.currentItem) as String
                        setTextviewSize(currentText, cityArrayWheelAdapter!!)
                    }
                })
            }, {
                it.printStackTrace()
            })
    }


    /**
     * 更新城市信息
     */
    internal fun updateCity() {
        val ac = ViewUtils.findActivity(mContext) as LifecycleOwner
        // Pre-increments, so this call's id is the newest until the next call.
        val queryId = ++cityQueryId
        CityModeManager.querySingeCityList(
            proviceArrayWheelAdapter!!.getItemText(wv_select_city_provice!!.currentItem)!!.toString()
        ).subscribeOn(Schedulers.io())
            .flatMap {
                CityModeManager.queryCityList(it.id!!).subscribeOn(Schedulers.io())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxUtils.bindLifecycle(ac, Lifecycle.Event.ON_DESTROY))
            .subscribe({

                // A reply from an older call is ignored, so a fast series of province changes ends
                // on the last province's cities.
                if (queryId != cityQueryId) return@subscribe
                cityModels = it
                // Reuses the adapter made in setAdapter with the new items and resets the wheel to
                // the first city.
                cityArrayWheelAdapter!!.setItems(cityModels)
                wv_select_city_city!!.setViewAdapter(cityArrayWheelAdapter)
                wv_select_city_city!!.currentItem = 0
            }, {

            })
    }


    /**
     * 设置选中文字的颜色
     */
    fun setTextviewSize(curriteItemText: String, adapter: CityWheelAdapter) {
        // Item views kept by the adapter; each is cast to TextView, so any other view type would
        // throw here.
        val arrayList = adapter.arrayList
        for (i in arrayList.indices) {
            val textvew = arrayList[i] as TextView
            val currentText = textvew.text.toString()

            // Matches by text, so items with the same name as the current one all get the first
            // color, and all others get the second.
            if (curriteItemText == currentText) {
                textvew.setTextColor(Color.parseColor("#4a4a4a"))
            } else {
                textvew.setTextColor(Color.parseColor("#b3b3b3"))
            }
        }
    }

}
