package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** Shows a gadget's HTML text. */
class CustomWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    val webView: WebView get() = this

    fun loadData(html: String?) {
        loadDataWithBaseURL(null, html ?: "", "text/html", "UTF-8", null)
    }

    fun loadDataWithBaseUrl(baseUrl: String?, data: String?) = loadDataWithBaseURL(baseUrl, data ?: "", "text/html", "UTF-8", null)
}
