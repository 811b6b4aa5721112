/*
 * Shows one insurance order from the JSON string that InsuranceActivity passes under
 * IntentConstant.BEAN. process fills in the dates, status, order number, amount and product tier,
 * and keeps the policy's PDF address in pdfUrl. The query button later opens that address with an
 * external viewer.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.engine.sdk.utils.fastjson.JsonResultUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.constant.IntentConstant
import org.mym.plog.PLog

class InsuranceDetailActivity : BaseActivity(), View.OnClickListener {


    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_insurance_detail
    }

    /**
     * Set in process from the "pdfUrl" field and read only when the query button is clicked.
     */
    var pdfUrl: String? = null

    override fun process(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.img_insurance_detail_back).setOnClickListener(this)
        findViewById<Button>(R.id.btn_insurance_detail_query).setOnClickListener(this)



        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)


        val helper = JsonResultUtils.helper(intent.getStringExtra(IntentConstant.BEAN))

        // Each date is shown only when its field is not blank. substring(0, 10) keeps the first
        // ten characters, which is the date part of a "yyyy-MM-dd HH:mm:ss" value, and it throws
        // if the value is shorter than that.
        if (!helper.getContentByKey("startTime").isNullOrBlank()) findViewById<TextView>(R.id.tv_insurance_detail_effectivetime).text = "生效日期：" + helper.getContentByKey("startTime").substring(0, 10)
        if (!helper.getContentByKey("endTime").isNullOrBlank()) findViewById<TextView>(R.id.tv_insurance_detail_maturitytime).text = "到期日期：" + helper.getContentByKey("endTime").substring(0, 10)

        // Only a status of "1" shows the active label. Any other value, or a missing one, shows
        // the expired label.
        if (helper.getContentByKey("status") == "1") {

            findViewById<TextView>(R.id.tv_insurance_detail_status).text = "保障中"

        } else {
            findViewById<TextView>(R.id.tv_insurance_detail_status).text = "已失效"
        }
        findViewById<TextView>(R.id.tv_insurance_detail_ordernumber).text = helper.getContentByKey("orderNumber")
        findViewById<TextView>(R.id.tv_insurance_detail_ordermoney).text = helper.getContentByKey("paymentMoney") + "元"
        val type = helper.getContentByKey("productType")
        pdfUrl =helper.getContentByKey("pdfUrl")

        // Product types "1" and "2" map to the first two tiers. Every other value, including an
        // empty one, falls through to the top tier.
        when (type) {
            "1" -> findViewById<TextView>(R.id.tv_insurance_detail_size).text = "普通版"
            "2" -> findViewById<TextView>(R.id.tv_insurance_detail_size).text = "尊享版"
            else -> findViewById<TextView>(R.id.tv_insurance_detail_size).text = "至尊版"
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_insurance_detail_back -> finish()
            R.id.btn_insurance_detail_query -> {
                // Hands the URL to whatever app accepts ACTION_VIEW for it. If no app can handle
                // it, a toast is shown instead of the activity crashing.
                try {
                    val pdfFileUri = Uri.parse(pdfUrl)
                    val myIntent = Intent(Intent.ACTION_VIEW, pdfFileUri)
                    startActivity(myIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "未找到可打开PDF的应用", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

}
