/*
 * Keeps link navigation inside the WebView and shows a shared progress dialog for each page load,
 * hiding it when the page finishes.
 */
package com.mibevel.rearviewmirror.ui.main.client

import android.graphics.Bitmap
import android.webkit.WebView
import com.engine.sdk.utils.DialogUtils
import com.mibevel.rearviewmirror.base.BaseActivity

/**
 * 页面内打开链接, 加载时显示进度框
 */
class WebViewClient(private val activity: BaseActivity?) : android.webkit.WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        // Returning true tells the WebView the app has handled the URL, so it is not handed to
        // another app.
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        DialogUtils.showProgressDialog(activity)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        DialogUtils.dismissProgressDialog()
    }
}
