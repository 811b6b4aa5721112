/*
 * Lets the user search place suggestions through the AMap input-tips service and either return a
 * picked place to the caller or save it as the home or company address. process fills the home and
 * company labels from ACache and shows the stored search history in the list. onClick starts a
 * query, and its answer arrives in onGetInputtips, which replaces the list with live results.
 * onItemClick uses historyFlag to tell a history row, which is searched again by name, from a live
 * result, which is recorded in history and then used according to flag. The edit buttons set flag
 * before a search.
 */
package com.mibevel.rearviewmirror.ui.map.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.engine.sdk.utils.ACache
import com.engine.sdk.utils.KeyBoardHelper
import com.engine.sdk.utils.ToastUtils
import com.engine.sdk.utils.adapter.wrapper.MultiItemTypeAdapter
import com.engine.sdk.utils.fastjson.JsonUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.ACacheConstant
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.ui.map.adapter.SearchAddressAdapter
import com.mibevel.rearviewmirror.ui.map.bean.TipBean
import com.mibevel.rearviewmirror.ui.map.widget.SearchAddressClearDialog
import com.wtuadn.rxbus.RxBus
import com.wtuadn.rxbus.RxUtils
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_search_address.*
import org.mym.plog.PLog

/**
 * Acts as its own click, input-tips and list-item listener, so every callback below reads and
 * writes the same fields.
 */
class SearchAddressActivity : BaseActivity(), View.OnClickListener, Inputtips.InputtipsListener,
        MultiItemTypeAdapter.OnItemClickListener {
    /**
     * Holds the saved home and company entries and the "tips" history; it is set in process and
     * used with !! afterwards, so callbacks must not run before process.
     */
    var aCache: ACache? = null
    private var searchAddressAdapter: SearchAddressAdapter? = null
    var searchAddressClearDialog: SearchAddressClearDialog? = null
    // 0: pick a destination, 1: edit home, otherwise: edit company
    var flag: Int? = 0
    /**
     * Starts at 1, meaning the list shows history; onGetInputtips sets it to 0 once the list holds
     * live results, and onItemClick branches on it.
     */
    var historyFlag: Int? = 1
    /**
     * Working copy of the history, reloaded from the "tips" cache entry before each insert so it
     * matches what is stored.
     */
    var listsTips = ArrayList<Tip>()
    var arrayMap = ArrayMap<String, Any>()
    /**
     * Initial adapter data; it stays empty unless a non-blank "tips" entry is cached.
     */
    var lists: List<Tip> = ArrayList()

    override fun loadContentLayout(): Int = R.layout.activity_search_address

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        aCache = ACache.get(activity)
        // The label shows the saved name, not the street address, and keeps its layout text when
        // nothing is cached.
        var homeAddress = aCache!!.getAsString(ACacheConstant.HOME_NAME)
        if (!homeAddress.isNullOrBlank()) {
            tv_search_address_homeaddress.text = aCache!!.getAsString(ACacheConstant.HOME_NAME)
        }
        var companyAddress = aCache!!.getAsString(ACacheConstant.COMPANY_NAME)
        if (!companyAddress.isNullOrBlank()) {
            tv_search_address_companyaddress.text = aCache!!.getAsString(ACacheConstant.COMPANY_NAME)
        }
        img_search_address_back.setOnClickListener(this)
        bg_search_address_company.setOnClickListener(this)
        bg_search_address_home.setOnClickListener(this)
        img_search_address_homeedit.setOnClickListener(this)
        img_search_address_delete.setOnClickListener(this)
        img_search_address_companyedit.setOnClickListener(this)
        tv_search_address_search.setOnClickListener(this)
        // History is stored as one JSON array under the key "tips", newest first, as written in
        // onItemClick.
        val stringArray = aCache!!.getAsString("tips")
        if (!stringArray.isNullOrBlank()) {
            val objects: MutableList<TipBean> = JsonUtils.getObjects(stringArray, TipBean::class.java)
            lists = objects as MutableList<Tip>
            historyFlag?.let {
            }
        }
        // The adapter is created once and later reused for both history and live results through
        // clear and append.
        searchAddressAdapter = SearchAddressAdapter(activity as BaseActivity, R.layout.item_search_address, lists)
        rcy_search_address.layoutManager = LinearLayoutManager(activity)
        searchAddressAdapter!!.setOnItemClickListener(this)
        rcy_search_address.adapter = searchAddressAdapter
        initObserve()

    }

    /**
     * Subscribes to the clear-history event and binds it to ON_DESTROY, so the subscription ends
     * with the activity; when the event arrives, the stored history and the visible list are both
     * emptied.
     */
    fun initObserve() {
        RxBus.observe(RxBusConstant.CLEAR_SEARCH_ADDRESS, String::class.java)
                .`as`(RxUtils.bindLifecycle(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : Consumer<String> {
                    override fun accept(data: String) {
                        aCache!!.remove("tips")
                        searchAddressAdapter!!.clear()
                    }

                })
    }

    override fun onClick(v: View?) {
        // The keyword is read on every click but only the search button uses it; a blank or
        // whitespace-only entry only shows a toast.
        val keyword: String = cedt_search_address_search.text.toString().trim()
        when (v?.id) {
            R.id.tv_search_address_search -> {
                if (keyword.isEmpty()) {
                    ToastUtils.show("请输入地址")
                } else {
                    // Limits suggestions to the city code passed in the launching intent; the
                    // reply comes back asynchronously through onGetInputtips.
                    val inputquery = InputtipsQuery(keyword, intent.getStringExtra("cityCode"))
                    inputquery.cityLimit = true
                    val inputTips: Inputtips = Inputtips(activity, inputquery)
                    inputTips.setInputtipsListener(this)
                    inputTips.requestInputtipsAsyn()//发送请求
                }
            }
            R.id.img_search_address_back -> {
                finish()
            }
            // Tapping the home row does something only when a home address was saved: it posts
            // SEND_TO_HOME with an empty payload and closes the screen, otherwise the tap is
            // ignored.
            R.id.bg_search_address_home -> {
                var address = aCache!!.getAsString(ACacheConstant.HOME_ADDRESS)
                if (!address.isNullOrBlank()) {
                    RxBus.post(RxBusConstant.SEND_TO_HOME, "")
                    finish()
                }

            }
            R.id.bg_search_address_company -> {
                var address = aCache!!.getAsString(ACacheConstant.COMPANY_ADDRESS)
                if (!address.isNullOrBlank()) {
                    RxBus.post(RxBusConstant.SEND_TO_COMPANY, "")
                    finish()
                }
            }
            R.id.img_search_address_delete -> {
                // The clear dialog is built lazily and reused on later taps.
                if (searchAddressClearDialog == null) searchAddressClearDialog = SearchAddressClearDialog(this, R.style.dl_center)
                searchAddressClearDialog!!.show()
            }
            R.id.img_search_address_homeedit -> {
                val visibility = gp_search_address.visibility
                // The group is visible only outside edit mode, so a second tap while editing
                // leaves flag unchanged.
                if (visibility == View.VISIBLE) {
                //只有当前不是编辑状态，电击编辑 才会出现输入框，隐藏选中的地址
                    flag = 1
                    gp_search_address.visibility = View.GONE
                    cedt_search_address_search.isFocusable = true
                    cedt_search_address_search.isFocusableInTouchMode = true
                    cedt_search_address_search.requestFocus()
                }
                // The keyboard is opened even when edit mode was already on.
                KeyBoardHelper.openSoftInputFromWindow(cedt_search_address_search)
            }
            R.id.img_search_address_companyedit -> {
                val visibility = gp_search_address.visibility
                if (visibility == View.VISIBLE) {
                    flag = 2
                    gp_search_address.visibility = View.GONE
                    cedt_search_address_search.isFocusable = true
                    cedt_search_address_search.isFocusableInTouchMode = true
                    cedt_search_address_search.requestFocus()
                    KeyBoardHelper.openSoftInputFromWindow(cedt_search_address_search)
                }
            }

        }
    }

    /**
     * Hides the saved-address group, swaps the list to the returned tips and sets historyFlag to
     * 0, so the next tapped row is treated as a chosen place rather than a history entry.
     */
    override fun onGetInputtips(tips: List<Tip>?, code: Int) {

        val visibility = gp_search_address.visibility
        if (visibility == View.VISIBLE) {
            gp_search_address.visibility = View.GONE
        }
        PLog.e(JsonUtils.toJson(tips))
        searchAddressAdapter!!.clear()
        historyFlag = 0
        searchAddressAdapter!!.append(tips)
    }

    override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
        return false
    }

    /**
     * The tapped row is read from the adapter's current data, so its meaning depends on whether
     * history or live results are shown.
     */
    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        var tip = searchAddressAdapter!!.mDatas[position] as Tip
        // A history row, or a row shown before any results arrive, is searched again by its name
        // with no city code, and the name is put into the search box.
        if (historyFlag == null || historyFlag != 0) {
            //查看输入详细信息
            val inputquery = InputtipsQuery(tip.name, null)
            inputquery.cityLimit = true
            val inputTips: Inputtips = Inputtips(activity, inputquery)
            inputTips.setInputtipsListener(this)
            inputTips.requestInputtipsAsyn()//发送请求
            cedt_search_address_search.setText(tip.name)
        } else {
            // Any cached history replaces listsTips, so entries removed through the clear event
            // are not written back.
            var stringArray = aCache!!.getAsString("tips")
            if (!stringArray.isNullOrBlank()) {
                val objects: ArrayList<Tip> = JsonUtils.getObjects(stringArray, Tip::class.java)
                listsTips = objects
            }
            // A tip already in history is neither added again nor moved. For a new tip with 30
            // stored entries, the one at index 29 is dropped and the new tip goes to index 0,
            // keeping the count at 30.
            if (!listsTips.contains(tip)) {
                if (listsTips.size >= 30) {
                    listsTips.removeAt(listsTips.size - 1)
                }
                listsTips.add(0, tip)
                aCache!!.put("tips", JsonUtils.toJson(listsTips))
            }
            // flag 0 returns the tip to the caller as the "tip" extra with RESULT_OK; 1 saves it
            // as home; any other value saves it as company.
            if (flag == 0) {
                // 回传结果
                val result = Intent()
                result.putExtra("tip", tip)
                setResult(Activity.RESULT_OK, result)
                finish()
            } else if (flag == 1) {
                //家
                gp_search_address.visibility = View.VISIBLE
                // Both the address and the name are cached; each save then posts the name on its
                // edit event so other listeners can update.
                aCache!!.put(ACacheConstant.HOME_ADDRESS,tip.address)
                aCache!!.put(ACacheConstant.HOME_NAME, tip.name)
                // Coordinates are written only when the tip has a point, otherwise the earlier
                // latitude and longitude stay in the cache.
                if (tip.point != null) {
                    aCache!!.put(ACacheConstant.HOME_LATITUDE, tip.point.latitude.toString())
                    aCache!!.put(ACacheConstant.HOME_LONGITUDE, tip.point.longitude.toString())
                }
                tv_search_address_homeaddress.text = aCache!!.getAsString(ACacheConstant.HOME_ADDRESS)
                RxBus.post(RxBusConstant.EDIT_HOME,tip.name)
            } else {
                //公司
                gp_search_address.visibility = View.VISIBLE
                aCache!!.put(ACacheConstant.COMPANY_ADDRESS,tip.address)
                aCache!!.put(ACacheConstant.COMPANY_NAME, tip.name)
                if (tip.point != null) {
                    aCache!!.put(ACacheConstant.COMPANY_LATITUDE, tip.point.latitude.toString())
                    aCache!!.put(ACacheConstant.COMPANY_LONGITUDE, tip.point.longitude.toString())
                }
                tv_search_address_companyaddress.text = aCache!!.getAsString(ACacheConstant.COMPANY_ADDRESS)
                RxBus.post(RxBusConstant.EDIT_COMPANY,tip.name)
            }
            // After a home or company address is saved, the result list is emptied, the saved
            // value shows in its label, and the next pick is a destination again.
            searchAddressAdapter!!.clear()
            flag = 0
        }


    }
}
