/*
 * Lists five fixed credit-card application entries, each pairing an image resource with an
 * application URL. process builds the entries in a set order, fills the field list and hands that
 * same list to the adapter shown in the XRecyclerView. Tapping a row opens AgreementActivity with
 * that row's URL and a fixed title. Because that title is not the one AgreementActivity checks
 * for, those pages get its WebViewClient path.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.engine.sdk.library.xrecyclerview.XRecyclerView
import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.adapter.wrapper.MultiItemTypeAdapter
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.ui.main.adapter.CreditcardApplyAdapter
import org.mym.plog.PLog
import java.util.ArrayList
import java.util.HashMap

/**
 * 信用卡申请
 */
class CreditcardApplyActivity : BaseActivity(), View.OnClickListener,
    MultiItemTypeAdapter.OnItemClickListener {
    /**
     * Each entry holds "res" (image id) and "url". The click handler indexes this same list, so
     * its order must match the rows shown.
     */
    val lists = ArrayList<HashMap<String, Any>>()
    /**
     * lateinit, assigned in process before the click listener is attached.
     */
    private lateinit var creditcardApplyAdapter: CreditcardApplyAdapter
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_creditcard_apply
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this);
        findViewById<ImageView>(R.id.img_creditcard_back).setOnClickListener(this)
        val map0 = HashMap<String, Any>()
        map0.put("res", R.mipmap.icon_creditcard_apply_tianjin)
        map0.put(
            "url",
            "https://web.u51.com/U51WenzhouCreditBankWebBiz/#/home?bankId=70&entranceType=2&channelCode=sw_a84&channel_wz=sw_a84"
        );
        val map1 = HashMap<String, Any>()
        map1.put("res", R.mipmap.icon_creditcard_apply_guangda)
        map1.put(
            "url",
            "http://xyk.cebbank.com/cebmms/apply/ps/ud-card-list.htm?class=wxps&pro_code=FHTG230000SA0046EN51"
        );
        val map2 = HashMap<String, Any>()
        map2.put("res", R.mipmap.icon_creditcard_apply_zhongxin)
        map2.put("url", "https://creditcard.ecitic.com/h5/shenqing/index.html?sid=SJW0000325");
        val map3 = HashMap<String, Any>()
        map3.put("res", R.mipmap.icon_creditcard_apply_xingye)
        map3.put(
            "url",
            "https://wm.cib.com.cn/html/webapp/fast-issue/home.html?id=e465282da9be4c7e8848eda790afe32a"
        );
        val map4 = HashMap<String, Any>()
        map4.put("res", R.mipmap.icon_creditcard_apply_pingan)
        map4.put(
            "url",
            "https://c.pingan.com/ca/index?sign=d04bb764ec5075528077ec27726e3660&versionNo=R10310&scc=950000383&channel=WX&onlineSQFlag=N&mt=950000383a64&ccp=1a2a9at4amk12a3a8"
        );
        // The order added here is the display order: map0 is the first card and map4 the last.
        lists.add(map0)
        lists.add(map1)
        lists.add(map2)
        lists.add(map3)
        lists.add(map4)
        creditcardApplyAdapter = CreditcardApplyAdapter(
                this, R.layout.item_creditcard_apply,
                lists
            )
        findViewById<XRecyclerView>(R.id.xrcy_creditcard_apply).layoutManager =
            LinearLayoutManager(activity);
        findViewById<XRecyclerView>(R.id.xrcy_creditcard_apply)!!.setRefreshProgressStyle(
            22
        );
        findViewById<XRecyclerView>(R.id.xrcy_creditcard_apply)!!.setLoadingMoreProgressStyle(
            22
        );
        findViewById<XRecyclerView>(R.id.xrcy_creditcard_apply)!!.setArrowImageView(R.mipmap.icon_down_arrow)
        // The activity is the item listener, so row taps go to onItemClick and onItemLongClick.
        creditcardApplyAdapter.setOnItemClickListener(this)
        findViewById<XRecyclerView>(R.id.xrcy_creditcard_apply).adapter = creditcardApplyAdapter
    }

    override fun onItemLongClick(
        view: View?,
        holder: RecyclerView.ViewHolder?,
        position: Int
    ): Boolean {
        // Returning false leaves long presses unconsumed; nothing happens on them here.
        return false
    }

    override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
        val bundle = Bundle()
        // The position reported here is one ahead of the list index, so the first card arrives as
        // 1 and reads lists[0]. The fifth card arrives as 5 and reads lists[4].
        bundle.putString("url",lists[position-1]["url"].toString())
        // This title differs from the one AgreementActivity compares against, so the application
        // page loads with the app's WebViewClient.
        bundle.putString("title","信用卡申请")
        ActivityUtils.startActivity(activity,bundle,AgreementActivity::class.java)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_creditcard_back -> {
                finish()
            }
        }
    }
}
