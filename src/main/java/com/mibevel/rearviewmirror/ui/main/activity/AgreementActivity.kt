/*
 * Shows a web page inside a WebView, using the "url" and "title" extras from the launching intent.
 * process sets up the back button and a white status bar with dark icons. It then gives the
 * WebView one client based on the title, applies the shared settings and finally loads the URL.
 * onDestroy dismisses any progress dialog, detaches both clients, blanks and clears the page, and
 * destroys the view.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.engine.sdk.utils.DialogUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.ui.main.client.WebViewClient
import com.mibevel.rearviewmirror.utils.WebViewSettingHelper
import org.mym.plog.PLog

/**
 * 协议
 */
class AgreementActivity : BaseActivity(), View.OnClickListener {
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_arrgeement
    }

    override fun process(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.img_agreement_back).setOnClickListener(this)
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this);
        // The !! makes the "title" extra required, because a missing extra gives null and then
        // throws. Only this exact title gets a WebChromeClient; every other title gets the app's
        // WebViewClient instead, so this code never sets both.
        if ("在线保障书" == intent.getStringExtra("title")!!) {
            findViewById<WebView>(R.id.wb_agreement).webChromeClient = WebChromeClient()
        } else {
            findViewById<WebView>(R.id.wb_agreement).webViewClient =
                WebViewClient(activity)
        }
        // Settings are applied after the client is chosen and before loadUrl, so the first load
        // already uses them.
        WebViewSettingHelper.setWebViewSettings(findViewById<WebView>(R.id.wb_agreement))
        findViewById<TextView>(R.id.tv_agreement_title).text =
            intent.getStringExtra("title")
        findViewById<WebView>(R.id.wb_agreement).loadUrl(intent.getStringExtra("url"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clients are detached and the page is replaced with empty HTML before clearHistory and
        // destroy. Destroy stays last because the WebView must not be used after it.
        if (findViewById<WebView>(R.id.wb_agreement) != null) {
            DialogUtils.dismissProgressDialog()
            findViewById<WebView>(R.id.wb_agreement).webViewClient = null
            findViewById<WebView>(R.id.wb_agreement).webChromeClient = null
            findViewById<WebView>(R.id.wb_agreement).loadDataWithBaseURL(
                null,
                "",
                "text/html",
                "utf-8",
                null
            )
            findViewById<WebView>(R.id.wb_agreement).clearHistory()
            findViewById<WebView>(R.id.wb_agreement).destroy()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_agreement_back -> {
                finish()
            }
        }
    }
}
