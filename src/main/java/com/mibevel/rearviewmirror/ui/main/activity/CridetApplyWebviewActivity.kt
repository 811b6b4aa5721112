/*
 * Shows a remote HTML page in a WebView under a white status bar with dark status text. The page
 * loads from url once process has configured the view. JavaScript on the page gets an object named
 * "app" whose backapp closes the screen. The WebViewClient keeps link navigation inside the view
 * and shows a progress dialog while each page loads. The back key walks the WebView's history
 * before finishing, and onDestroy detaches the clients, blanks the view and destroys it.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import com.engine.sdk.utils.DialogUtils
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.utils.WebViewSettingHelper

import kotlinx.android.synthetic.main.activity_cridet_apply_webview.*

import org.mym.plog.PLog

class CridetApplyWebviewActivity : BaseActivity() {

    /**
     * Read once, when loadUrl runs; changing it afterwards does not reload the view.
     */
    var url: String = "http://app-h5-dev.example/apph5/page_app/card.html"
    override fun loadContentLayout(): Int {

        PLog.empty()
        return R.layout.activity_cridet_apply_webview
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        //把状态栏字体变成深色
        StatusBarUtil.setStatusBarLightMode(this)

        loadUrl()
    }


    /**
     * 加载url
     */

    private fun loadUrl() {
        // Settings are applied before loadUrl so that the first request already uses them.
        WebViewSettingHelper.setWebViewSettings(wv_credet_apply_webview)
        wv_credet_apply_webview.loadUrl(url)
        // Page scripts reach MyInterface as the global object "app", for example app.backapp().
        wv_credet_apply_webview.addJavascriptInterface(MyInterface(), "app")

        wv_credet_apply_webview.webViewClient = object : WebViewClient() {

            // Loading the URL in this same view and returning true keeps every link navigation
            // inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            // The dialog opens on every page start, including redirects, and onPageFinished
            // dismisses it.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                DialogUtils.showProgressDialog(activity)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                DialogUtils.dismissProgressDialog()
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {

            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

                // Any certificate error stops that page from loading.
                handler.cancel()

            }
        }

    }

    /**
     * The clients are cleared first so their callbacks, such as the progress dialog, do not fire
     * while the view is blanked and destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(null!=wv_credet_apply_webview) {
            wv_credet_apply_webview.webViewClient = null
            wv_credet_apply_webview.webChromeClient = null
            wv_credet_apply_webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            wv_credet_apply_webview.clearHistory()
            wv_credet_apply_webview.destroy()
            wv_credet_apply_webview
        }


    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back moves one step back in the WebView's history. Only on the first page does it close
        // the activity, and keys other than back go straight to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && wv_credet_apply_webview.canGoBack()) {
            wv_credet_apply_webview.goBack()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()

        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * 自定义接口，用于与JavaScript进行交互
     */
    inner class MyInterface {
        /**
         * WebView calls this on its own JavaScript thread, not on the main thread.
         */
        @JavascriptInterface
        fun backapp() {
            activity!!.finish()
        }
    }
}
