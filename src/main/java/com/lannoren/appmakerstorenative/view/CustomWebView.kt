package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.FrameLayout

/** A WebView in a frame, for HTML text. */
class CustomWebView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val webView = WebView(context)

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun loadData(html: String?) = loadDataWithBaseUrl(null, html)

    fun loadDataWithBaseUrl(baseUrl: String?, data: String?) =
            webView.loadDataWithBaseURL(baseUrl, data ?: "", "text/html", "UTF-8", null)
}
