/*
 * Applies one shared set of WebView settings that enables JavaScript, DOM storage, wide-viewport
 * overview layout and file access, and sets the default text encoding to UTF-8.
 */
package com.mibevel.rearviewmirror.utils;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView 通用设置
 */
public class WebViewSettingHelper {

    public static void setWebViewSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
    }
}
